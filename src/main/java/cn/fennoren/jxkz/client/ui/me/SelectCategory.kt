/*
 * Click handler that writes its fixed index into the shared category index state.
 */
package cn.fennoren.jxkz.client.ui.me

import androidx.compose.runtime.MutableIntState

internal class SelectCategory(
  private val index: Int,
  private val categoryIndex: MutableIntState,
) : () -> Unit {
  override fun invoke() {
    categoryIndex.intValue = index
  }
}
