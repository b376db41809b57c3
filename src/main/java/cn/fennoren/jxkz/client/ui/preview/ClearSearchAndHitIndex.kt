/*
 * Empties the board search text and resets the hit index to -1, which matches no list index.
 */
package cn.fennoren.jxkz.client.ui.preview

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

class ClearSearchAndHitIndex(
    private val boardSearch: MutableState<String>,
    private val boardHitIndex: MutableIntState
): Function0<Unit> {
  override operator fun invoke() {
    boardSearch.value = ""
    boardHitIndex.intValue = -1
  }
}
