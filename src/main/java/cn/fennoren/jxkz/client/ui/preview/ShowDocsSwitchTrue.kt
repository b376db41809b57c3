/*
 * Sets showDocsSwitch to true; calling it again leaves the value unchanged.
 */
package cn.fennoren.jxkz.client.ui.preview

import androidx.compose.runtime.MutableState

class ShowDocsSwitchTrue(private val showDocsSwitch: MutableState<Boolean>): Function0<Unit> {
  override operator fun invoke() {
    showDocsSwitch.value = true
  }
}
