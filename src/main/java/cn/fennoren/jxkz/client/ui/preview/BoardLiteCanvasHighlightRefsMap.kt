/*
 * Maps each board pad to its ref string, unchanged.
 */
package cn.fennoren.jxkz.client.ui.preview

import cn.fennoren.jxkz.client.ui.board.BoardLitePad

internal object BoardLiteCanvasHighlightRefsMap : (BoardLitePad) -> String {
    override fun invoke(pad: BoardLitePad) = pad.ref
}
