/*
 * Sets showDocsSwitch to false; ShowDocsSwitchTrue sets the same kind of state to true.
 */
package cn.fennoren.jxkz.client.ui.preview

import androidx.compose.runtime.MutableState

class ShowDocsSwitchFalse(
    private val showDocsSwitch: MutableState<Boolean>
): Function0<Unit> {
  override operator fun invoke() {
    showDocsSwitch.value = false
  }
}
