/*
 * Handles the choice of a search hit by index. It looks the hit up in a list fixed at construction
 * and, if the hit is found, passes it with its index and the view, selection and search states to
 * applySearchHit.
 */
package cn.fennoren.jxkz.client.ui.preview

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.SoftwareKeyboardController

import cn.fennoren.jxkz.client.ui.board.BoardLitePad
import cn.fennoren.jxkz.client.ui.board.BoardLiteSide

/**
 * boardSearchHits is a plain list, not state, so a new set of hits needs a new instance of this
 * class.
 */
class SearchHitSelected(
    private val boardSearchHits: List<BoardLiteCanvasSearchHit>,
    private val boardHitIndex: MutableIntState,
    private val docOriginX: Float,
    private val selectedPad: MutableState<BoardLitePad?>,
    private val highlightedNet: MutableState<String?>,
    private val boardSearch: MutableState<String>,
    private val searchVisible: MutableState<Boolean>,
    private val sideFilter: MutableState<BoardLiteSide>,
    private val scale: MutableFloatState,
    private val maxScale: Float,
    private val worldW: Float,
    private val worldH: Float,
    private val canvasSize: MutableState<Size>,
    private val minX: Float,
    private val minY: Float,
    private val isMirrored: MutableState<Boolean>,
    private val offset: MutableState<Offset>,
    private val keyboardController: SoftwareKeyboardController?,
    private val focusManager: FocusManager
): Function1<Int, Unit> {
  override operator fun invoke(index: Int) {
    // getOrNull returns null for a negative or too-large index; with three hits, an index of -1 or
    // 3 returns here and leaves every state untouched.
    val hit = boardSearchHits.getOrNull(index) ?: return
    // The list, the hit already looked up and its index all go through, so applySearchHit gets the
    // hit without indexing again.
    applySearchHit(
      boardSearchHits,
      boardHitIndex,
      docOriginX,
      selectedPad,
      highlightedNet,
      boardSearch,
      searchVisible,
      sideFilter,
      scale,
      maxScale,
      worldW,
      worldH,
      canvasSize,
      minX,
      minY,
      isMirrored,
      offset,
      keyboardController,
      focusManager,
      hit,
      index,
    )
  }
}
