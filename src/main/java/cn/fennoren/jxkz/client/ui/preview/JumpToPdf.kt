/*
 * Forwards to jumpToPdf with the container, the board file id, the locate query and the net, pad,
 * search and visibility states captured here.
 */
package cn.fennoren.jxkz.client.ui.preview

import androidx.compose.runtime.MutableState

import cn.fennoren.jxkz.client.data.AppContainer
import cn.fennoren.jxkz.client.ui.board.BoardLitePad

/**
 * locateQuery is a plain String fixed at construction, unlike the boardSearch state, so a new
 * query needs a new instance.
 */
class JumpToPdf(
    private val container: AppContainer,
    private val boardFileId: String,
    private val highlightedNet: MutableState<String?>,
    private val selectedPad: MutableState<BoardLitePad?>,
    private val boardSearch: MutableState<String>,
    private val locateQuery: String,
    private val searchVisible: MutableState<Boolean>,
): Function0<Unit> {
  override operator fun invoke() {
    jumpToPdf(
      container,
      boardFileId,
      highlightedNet,
      selectedPad,
      boardSearch,
      locateQuery,
      searchVisible,
    )
  }
}
