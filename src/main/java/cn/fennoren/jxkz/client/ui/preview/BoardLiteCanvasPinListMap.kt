/*
 * Converts a pad into a net-list item built from its ref, pin name and net, passed to the
 * constructor in that order.
 */
package cn.fennoren.jxkz.client.ui.preview

import cn.fennoren.jxkz.client.ui.board.BoardLiteNetItem
import cn.fennoren.jxkz.client.ui.board.BoardLitePad

internal object BoardLiteCanvasPinListMap : (BoardLitePad) -> BoardLiteNetItem {
    override fun invoke(pad: BoardLitePad) = BoardLiteNetItem(pad.ref, pad.pinName, pad.net)
}
