/*
 * Counts title taps; the seventh reveals the server field and resets the count to zero, so later
 * taps start over while the field stays shown.
 */
package cn.fennoren.jxkz.client.ui.auth

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/** 标题点击 7 次：显示服务器字段 */
private class TitleTapHandler(
    private val titleTapCount: MutableIntState,
    private val showServerField: MutableState<Boolean>
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        titleTapCount.intValue++
        if (titleTapCount.intValue >= 7) {
            showServerField.value = true
            titleTapCount.intValue = 0
        }
    }
}
