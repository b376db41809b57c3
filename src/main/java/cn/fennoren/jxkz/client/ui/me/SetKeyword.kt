/*
 * Text-field callback that stores the search keyword without starting a load.
 */
package cn.fennoren.jxkz.client.ui.me

import androidx.compose.runtime.MutableState

internal class SetKeyword(
  private val keyword: MutableState<String>,
) : (String) -> Unit {
  override fun invoke(value: String) {
    keyword.value = value
  }
}
