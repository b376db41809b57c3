/*
 * Gives a pad's net name without leading or trailing whitespace.
 */
package cn.fennoren.jxkz.client.ui.preview

import cn.fennoren.jxkz.client.ui.board.BoardLitePad

internal object BoardNetNameTrim : (BoardLitePad) -> String {
    override fun invoke(pad: BoardLitePad): String = pad.net.trim()
}
