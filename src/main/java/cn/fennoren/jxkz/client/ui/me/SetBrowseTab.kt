/*
 * Tab-switch handler that sets the shared tab state to Browse.
 */
package cn.fennoren.jxkz.client.ui.me

import androidx.compose.runtime.MutableState

internal class SetBrowseTab(
  private val tab: MutableState<LearnTab>,
) : () -> Unit {
  override fun invoke() {
    tab.value = LearnTab.Browse
  }
}
