/*
 * A single pad: its position, radius, board face and owning part reference.
 */
package cn.fennoren.jxkz.client.ui.board

data class BoardLitePad(
    val x: Float,
    val y: Float,
    val side: BoardLiteSide,
    val ref: String,
    val radius: Float,
    val pinName: String = "",
    val net: String = ""
)
