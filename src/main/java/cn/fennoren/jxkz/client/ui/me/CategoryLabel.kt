/*
 * Composable wrapper that shows the category string it was built with as a plain Text.
 */
package cn.fennoren.jxkz.client.ui.me

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class CategoryLabel(
  private val cat: String,
) {
  @Composable
  operator fun invoke() {
    Text(text = cat)
  }
}
