package cn.fennoren.jxkz.client.ui.preview

import cn.fennoren.jxkz.client.ui.board.BoardLitePad

/**
 * File-private. The pad field may be null.
 */
private data class BoardLiteCanvasSearchHit(
    val kind: String,
    val label: String,
    val pad: BoardLitePad?,
)
