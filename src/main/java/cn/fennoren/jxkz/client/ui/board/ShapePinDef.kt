/*
 * Describes one pin of a shape: name, x/y coordinates and side.
 */
package cn.fennoren.jxkz.client.ui.board

internal data class ShapePinDef(val name: String, val x: Float, val y: Float, val side: BoardLiteSide)
