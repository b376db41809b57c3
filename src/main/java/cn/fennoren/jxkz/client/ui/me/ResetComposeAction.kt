/*
 * Clear-form handler that hands the title, summary, body, category index and draft id states to
 * resetCompose, then writes a status message.
 */
package cn.fennoren.jxkz.client.ui.me

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class ResetComposeAction(
  private val composeTitle: MutableState<String>,
  private val composeSummary: MutableState<String>,
  private val composeBody: MutableState<String>,
  private val categoryIndex: MutableIntState,
  private val draftId: MutableState<String?>,
  private val status: MutableState<String>,
) : () -> Unit {
  override fun invoke() {
    resetCompose(composeTitle, composeSummary, composeBody, categoryIndex, draftId)
    // Set after resetCompose returns, so the "cleared" message appears only once the reset call
    // has run.
    status.value = "已清空"
  }
}
