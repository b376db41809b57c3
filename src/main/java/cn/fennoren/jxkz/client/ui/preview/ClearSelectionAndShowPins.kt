/*
 * Runs clearSelection on the pad, net, signal query and search states, then releases the forced
 * right panel and switches the right tab to Pins.
 */
package cn.fennoren.jxkz.client.ui.preview

import androidx.compose.runtime.MutableState

import cn.fennoren.jxkz.client.ui.board.BoardLitePad
import cn.fennoren.jxkz.client.ui.board.BoardRightTab

class ClearSelectionAndShowPins(
    private val selectedPad: MutableState<BoardLitePad?>,
    private val highlightedNet: MutableState<String?>,
    private val signalQuery: MutableState<String>,
    private val boardSearch: MutableState<String>,
    private val rightPanelForced: MutableState<Boolean>,
    private val rightTab: MutableState<BoardRightTab>,
): Function0<Unit> {
  override operator fun invoke() {
    clearSelection(selectedPad, highlightedNet, signalQuery, boardSearch)
    // rightPanelForced and rightTab are not passed to clearSelection, so only these two lines
    // change them here.
    rightPanelForced.value = false
    rightTab.value = BoardRightTab.Pins
  }
}
