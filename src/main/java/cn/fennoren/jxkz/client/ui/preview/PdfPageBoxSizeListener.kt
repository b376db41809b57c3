/*
 * Copies a measured page-box size into two float states so drag code can read it when unmapping
 * touch points.
 */
package cn.fennoren.jxkz.client.ui.preview

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.unit.IntSize

/** 测量页框后把宽高写入外置字段。 */
internal class PdfPageBoxSizeListener(
    private val pageBoxW: MutableFloatState,
    private val pageBoxH: MutableFloatState,
) : (IntSize) -> Unit {
    /**
     * Both states are updated on every measurement, so readers always see the latest box.
     */
    override fun invoke(size: IntSize) {
        pageBoxW.floatValue = size.width.toFloat()
        pageBoxH.floatValue = size.height.toFloat()
    }
}
