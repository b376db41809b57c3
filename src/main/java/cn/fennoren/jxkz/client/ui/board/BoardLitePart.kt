/*
 * Stores one part's anchor point, board face and bounding box, from which its size is derived.
 */
package cn.fennoren.jxkz.client.ui.board

/** 元件：一个 Part 的几何合并包围盒 + 所属面。 */
data class BoardLitePart(
    val ref: String,
    val x: Float,
    val y: Float,
    val side: BoardLiteSide,
    val minX: Float, val minY: Float, val maxX: Float, val maxY: Float,
    val pinCount: Int = 1,
    val padRadius: Float = 3f
) {
    /**
     * Width is maxX minus minX, so minX 2 and maxX 10 give 8; it turns negative if minX exceeds
     * maxX.
     */
    val width: Float get() = maxX - minX
    val height: Float get() = maxY - minY
    /**
     * Area multiplies width by height, so an 8 by 5 box gives 40.
     */
    val area: Float get() = width * height
}
