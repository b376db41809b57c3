/*
 * Holds a pin's resolved x/y position, board side and pin name.
 */
package cn.fennoren.jxkz.client.ui.board

internal data class PlacedPin(
    val x: Float,
    val y: Float,
    val side: BoardLiteSide,
    val pinName: String,
)
