/*
 * Joins a net item's ref, pin name and net name, separated by pipes.
 */
package cn.fennoren.jxkz.client.ui.preview

import cn.fennoren.jxkz.client.ui.board.BoardLiteNetItem

internal object PinNetLabel : (BoardLiteNetItem) -> String {

    override fun invoke(item: BoardLiteNetItem) = "${item.ref}|${item.pinName}|${item.net}"
}
