/*
 * Draws the selected tokens of one page as filled, outlined rectangles, then draws an end handle
 * at the left edge of leftTok and the right edge of rightTok. Token coordinates are in page units
 * and are scaled to the canvas per axis. While a search hit is active, the colours and padding are
 * stronger.
 */
package cn.fennoren.jxkz.client.ui.preview

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke

import cn.fennoren.jxkz.client.ui.preview.pdf.PdfPageSize
import cn.fennoren.jxkz.client.ui.preview.pdf.PdfTextSearchHit
import cn.fennoren.jxkz.client.ui.preview.pdf.PdfTextToken

import kotlin.math.abs
import kotlin.math.min

internal class PdfSelectionDrawing(private val sz: PdfPageSize, private val pageSel: List<PdfTextToken>,
    private val leftTok: PdfTextToken, private val minHPts: Float, private val rightTok: PdfTextToken,
    private val searchHitIndex: MutableIntState, private val searchHits: MutableState<List<PdfTextSearchHit>>) : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) {
        // Clamping to 1 stops a zero page size from dividing by zero. Example: a 1200 px canvas
        // over a 600 unit page gives sx = 2.
        val pw = sz.width.coerceAtLeast(1f)
        val ph = sz.height.coerceAtLeast(1f)
        val sx = drawScope.size.width / pw
        val sy = drawScope.size.height / ph
        // Search styling needs both a non-negative hit index and a non-empty hit list.
        val searching = searchHitIndex.intValue >= 0 &&
            searchHits.value.isNotEmpty()
        val hlFill = if (searching) Color(0xAAFF1744) else Color(0x66FF5252)
        val hlStroke = Color(if (searching) 0xFFFF1744 else 0xFFE53935)
        for (t in pageSel) {
            val pad = if (searching) 3f else 1.5f
            val x0 = t.left * sx - pad
            // The height is floored at minHPts, so a token whose top equals its bottom still gets
            // a visible box.
            val h = abs(t.top - t.bottom).coerceAtLeast(minHPts)
            val y0 = min(t.top, t.bottom) * sy - pad
            val rectH = h * sy + pad * 2
            // The width floor 2f / sx scales back to exactly 2 px, whatever the zoom.
            val rectW = (t.right - t.left).coerceAtLeast(2f / sx) * sx + pad * 2
            drawScope.drawRect(hlFill, Offset(x0, y0), Size(rectW, rectH))
            drawScope.drawRect(hlStroke, Offset(x0, y0), Size(rectW, rectH), style = Stroke(2f))
        }
        // 端柄：竖条 + 底部三角
        fun handle(tok: PdfTextToken, isLeft: Boolean) {
            val hx = if (isLeft) tok.left * sx else tok.right * sx
            val y0 = min(tok.top, tok.bottom) * sy
            val y1 = y0 + abs(tok.top - tok.bottom).coerceAtLeast(minHPts) * sy
            // The bar is 3 px wide, centred on hx, and at least 8 px tall.
            drawScope.drawRect(hlStroke, Offset(hx - 1.5f, y0), Size(3f, (y1 - y0).coerceAtLeast(8f)))
            // The triangle hangs 11 px below the token bottom and is 22 px wide.
            val tri = Path().apply { moveTo(hx, y1); lineTo(hx - 11f, y1 + 11f); lineTo(hx + 11f, y1 + 11f); close() }
            drawScope.drawPath(tri, hlStroke, style = Fill)
        }
        handle(leftTok, true); handle(rightTok, false)
    }
}
