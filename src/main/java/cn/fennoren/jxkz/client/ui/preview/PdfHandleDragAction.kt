/*
 * Maps a drag on a selection handle back into page coordinates and asks PdfTextExtractor to move
 * the start or end of the selection. Only a changed, non-empty result is stored.
 */
package cn.fennoren.jxkz.client.ui.preview

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange

import cn.fennoren.jxkz.client.ui.preview.pdf.PdfPageSize
import cn.fennoren.jxkz.client.ui.preview.pdf.PdfTextExtractor
import cn.fennoren.jxkz.client.ui.preview.pdf.PdfTextToken

/** 端柄拖动：将局部手势坐标换算为页内位点并调整选区。 */
internal class PdfHandleDragAction(
    private val cx: Float, private val handleSizePx: Float, private val cy: Float,
    private val tokens: List<PdfTextToken>, private val index: Int,
    private val selectedRef: State<List<PdfTextToken>>,
    private val movingStart: Boolean,
    private val sz: PdfPageSize,
    private val pageBoxW: MutableFloatState, private val pageBoxH: MutableFloatState,
    private val selected: MutableState<List<PdfTextToken>>,
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(change: PointerInputChange, offset: Offset) {
        // The change is consumed so other pointer handlers do not also act on this drag.
        change.consume()
        // The handle's local origin lies half a handle left and a quarter handle up from (cx, cy).
        // Example: cx = 100, handleSizePx = 40 and position.x = 25 give fx = 105.
        val fx = cx - handleSizePx / 2 + change.position.x
        val fy = cy - handleSizePx / 4 + change.position.y
        // The unmap uses the measured page-box size, so the box must be measured before a drag can
        // map correctly.
        val (ux, uy) = pdfPagesScrollerUnmap(sz, pageBoxW, pageBoxH, Offset(fx, fy))
        val next = PdfTextExtractor.adjustSelectionHandle(
            tokens, index, selectedRef.value, movingStart, ux, uy,
        )
        // The identity check skips the write when the same list comes back. An empty result keeps
        // the old selection instead of clearing it.
        if (next !== selectedRef.value && next.isNotEmpty()) {
            selected.value = next
        }
    }
}
