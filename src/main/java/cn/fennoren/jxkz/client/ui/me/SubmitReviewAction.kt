/*
 * Turns the submitReview call into a `() -> Unit` value. It is the only action in this set that
 * receives both the tab state and the posts list together with the compose fields and draftId.
 * submitReview can therefore switch tabs and replace the list as part of submitting.
 */
package cn.fennoren.jxkz.client.ui.me

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.fennoren.jxkz.client.data.AppContainer
import cn.fennoren.jxkz.client.data.LearningCenterPostListItemDto
import kotlinx.coroutines.CoroutineScope

/**
 * Several parameters share the same MutableState<String> type, so a wrong position would still
 * compile. The named arguments below keep title, summary, body and status matched to the right
 * parameters.
 */
internal class SubmitReviewAction(
  private val scope: CoroutineScope,
  private val composeTitle: MutableState<String>,
  private val status: MutableState<String>,
  private val composeBody: MutableState<String>,
  private val composeSummary: MutableState<String>,
  private val container: AppContainer,
  private val busy: MutableState<Boolean>,
  private val categoryIndex: MutableIntState,
  private val draftId: MutableState<String?>,
  private val tab: MutableState<LearnTab>,
  private val posts: MutableState<List<LearningCenterPostListItemDto>>,
) : () -> Unit {
  override fun invoke() {
    submitReview(
      scope = scope,
      composeTitle = composeTitle,
      status = status,
      composeBody = composeBody,
      composeSummary = composeSummary,
      container = container,
      busy = busy,
      categoryIndex = categoryIndex,
      draftId = draftId,
      tab = tab,
      posts = posts,
    )
  }
}
