/*
 * Shows or hides search; hiding also dismisses the soft keyboard and clears focus.
 */
package cn.fennoren.jxkz.client.ui.preview

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

class BoardLiteSearchVisibility(
    private val keyboardController: SoftwareKeyboardController?,
    private val focusManager: FocusManager,
    private val searchVisible: MutableState<Boolean>,
) {
    operator fun invoke(visible: Boolean) {
        searchVisible.value = visible
        // Focus is cleared with force; a null keyboard controller skips only the keyboard step.
        if (!visible) {
            keyboardController?.hide()
            focusManager.clearFocus(force = true)
        }
    }
}
