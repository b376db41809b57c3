/*
 * Turns the saveDraft call into a `() -> Unit` value, passing it the coroutine scope, container,
 * busy flag, status line, all compose fields and draftId.
 */
package cn.fennoren.jxkz.client.ui.me

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.fennoren.jxkz.client.data.AppContainer
import kotlinx.coroutines.CoroutineScope

/**
 * The constructor takes its parameters in a different order from saveDraft. The named arguments in
 * invoke keep each state holder tied to the right parameter, so reordering either side cannot swap
 * two same-typed states.
 */
internal class SaveDraftAction(
  private val scope: CoroutineScope,
  private val composeTitle: MutableState<String>,
  private val status: MutableState<String>,
  private val container: AppContainer,
  private val busy: MutableState<Boolean>,
  private val composeBody: MutableState<String>,
  private val composeSummary: MutableState<String>,
  private val categoryIndex: MutableIntState,
  private val draftId: MutableState<String?>,
) : () -> Unit {
  override fun invoke() {
    saveDraft(
      scope = scope,
      composeTitle = composeTitle,
      status = status,
      container = container,
      busy = busy,
      composeBody = composeBody,
      composeSummary = composeSummary,
      categoryIndex = categoryIndex,
      draftId = draftId,
    )
  }
}
