/*
 * Joins a pad's ref, pin name, x and y, separated by pipes.
 */
package cn.fennoren.jxkz.client.ui.preview

import cn.fennoren.jxkz.client.ui.board.BoardLitePad

internal object PinListLabel : (BoardLitePad) -> String {

    override fun invoke(pad: BoardLitePad) = "${pad.ref}|${pad.pinName}|${pad.x}|${pad.y}"
}
