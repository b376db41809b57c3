package cn.fennoren.jxkz.client.ui.preview

import cn.fennoren.jxkz.client.ui.board.BoardLitePad

internal object PinListLabel : (BoardLitePad) -> String {

    /**
     * Joins ref, pin name, x and y, separated by vertical bars.
     */
    override fun invoke(it: BoardLitePad) = "${it.ref}|${it.pinName}|${it.x}|${it.y}"
}
