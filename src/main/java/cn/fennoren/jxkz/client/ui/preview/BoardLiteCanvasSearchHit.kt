package cn.fennoren.jxkz.client.ui.preview

import cn.fennoren.jxkz.client.ui.board.BoardLitePad

/**
 * The pad field may be null.
 */
data class BoardLiteCanvasSearchHit(
    val kind: String,
    val label: String,
    val pad: BoardLitePad?,
)
