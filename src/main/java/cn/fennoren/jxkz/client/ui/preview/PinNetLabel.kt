package cn.fennoren.jxkz.client.ui.preview

import cn.fennoren.jxkz.client.ui.board.BoardLiteNetItem

internal object PinNetLabel : (BoardLiteNetItem) -> String {

    /**
     * Joins ref, pin name and net, separated by vertical bars.
     */
    override fun invoke(it: BoardLiteNetItem) = "${it.ref}|${it.pinName}|${it.net}"
}
