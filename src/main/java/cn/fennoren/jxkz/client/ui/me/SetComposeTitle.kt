/*
 * Text-field callback that stores the title, cut to TitleMax characters.
 */
package cn.fennoren.jxkz.client.ui.me

import androidx.compose.runtime.MutableState
import cn.fennoren.jxkz.client.data.LearningCenterOptions

internal class SetComposeTitle(
  private val composeTitle: MutableState<String>,
) : (String) -> Unit {
  override fun invoke(value: String) {
    // Longer pasted text is cut silently, never rejected.
    composeTitle.value = value.take(LearningCenterOptions.TitleMax)
  }
}
