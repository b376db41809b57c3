/*
 * Text-field callback that stores the body text exactly as typed, with no length cap.
 */
package cn.fennoren.jxkz.client.ui.me

import androidx.compose.runtime.MutableState

internal class SetComposeBody(
  private val composeBody: MutableState<String>,
) : (String) -> Unit {
  override fun invoke(value: String) {
    composeBody.value = value
  }
}
