/*
 * Moves the board view to the first search hit by handing the hit list, the shared Compose states
 * and the world and canvas geometry to applySearchHit. The states cover selection, net highlight,
 * search text and visibility, side filter, zoom, pan and mirroring, and the keyboard and focus
 * handles travel with them. The class only holds these references, and each call reads their
 * current values, so one instance can be kept and invoked many times.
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

class BoardLiteFirstHit(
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
    private val focusManager: FocusManager,
) {
    operator fun invoke() {
        // An empty hit list makes the call do nothing, which also keeps first() from throwing
        // NoSuchElementException.
        if (boardSearchHits.isNotEmpty()) {
        // The first hit is paired with index 0, its position in boardSearchHits.
        applySearchHit(
            boardSearchHits, boardHitIndex, docOriginX,
            selectedPad, highlightedNet, boardSearch, searchVisible, sideFilter,
            scale, maxScale, worldW, worldH, canvasSize, minX, minY,
            isMirrored, offset, keyboardController, focusManager,
            boardSearchHits.first(), 0,
        )
    }
    }
}
