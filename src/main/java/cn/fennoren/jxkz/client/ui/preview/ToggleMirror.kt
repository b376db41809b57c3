/*
 * Forwards to toggleMirror with the mirror and side filter states, passed as shared references
 * rather than copies of their values.
 */
package cn.fennoren.jxkz.client.ui.preview

import androidx.compose.runtime.MutableState

import cn.fennoren.jxkz.client.ui.board.BoardLiteSide

class ToggleMirror(
    private val isMirrored: MutableState<Boolean>,
    private val sideFilter: MutableState<BoardLiteSide>
): Function0<Unit> {
  override operator fun invoke() {
    toggleMirror(isMirrored, sideFilter)
  }
}
