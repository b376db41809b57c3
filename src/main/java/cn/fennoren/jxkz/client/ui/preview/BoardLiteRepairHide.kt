/*
 * Closes the repair cases view by setting its shared flag to false.
 */
package cn.fennoren.jxkz.client.ui.preview

import androidx.compose.runtime.MutableState

class BoardLiteRepairHide(
    private val showRepairCases: MutableState<Boolean>,
) {
    operator fun invoke() {
        showRepairCases.value = false
    }
}
