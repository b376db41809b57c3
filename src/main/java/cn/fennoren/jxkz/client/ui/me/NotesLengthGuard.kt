/*
 * Accepts a new notes value only when it has at most 500 characters; longer input is discarded.
 */
package cn.fennoren.jxkz.client.ui.me

import androidx.compose.runtime.MutableState

/** 备注：最多 500 字；超过时丢弃本次输入。 */
internal class NotesLengthGuard(
    private val notes: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        if (value.length <= 500) notes.value = value
    }
}
