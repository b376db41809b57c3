/*
 * One straight outline segment from (x1, y1) to (x2, y2) on a board face.
 */
package cn.fennoren.jxkz.client.ui.board

data class BoardLiteSeg(
    val x1: Float,
    val y1: Float,
    val x2: Float,
    val y2: Float,
    val side: BoardLiteSide
)
