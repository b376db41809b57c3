/*
 * Forwards to toggleAbSide with the board document, its X origin, and the side, mirror, scale and
 * offset states.
 */
package cn.fennoren.jxkz.client.ui.preview

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

import cn.fennoren.jxkz.client.ui.board.BoardLiteDoc
import cn.fennoren.jxkz.client.ui.board.BoardLiteSide

/**
 * doc and docOriginX are plain values fixed at construction, so a new document needs a new
 * instance; the four states are passed on as shared references.
 */
class ToggleAbSide(
    private val doc: BoardLiteDoc,
    private val docOriginX: Float,
    private val sideFilter: MutableState<BoardLiteSide>,
    private val isMirrored: MutableState<Boolean>,
    private val scale: MutableFloatState,
    private val offset: MutableState<Offset>,
): Function0<Unit> {
  override operator fun invoke() {
    toggleAbSide(doc, docOriginX, sideFilter, isMirrored, scale, offset)
  }
}
