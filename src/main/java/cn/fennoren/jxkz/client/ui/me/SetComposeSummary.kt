/*
 * Text-field callback that stores the summary, cut to the allowed maximum length.
 */
package cn.fennoren.jxkz.client.ui.me

import androidx.compose.runtime.MutableState
import cn.fennoren.jxkz.client.data.LearningCenterOptions

internal class SetComposeSummary(
  private val composeSummary: MutableState<String>,
) : (String) -> Unit {
  override fun invoke(value: String) {
    // take keeps the first SummaryMax characters; shorter input, including empty, is stored
    // unchanged.
    composeSummary.value = value.take(LearningCenterOptions.SummaryMax)
  }
}
