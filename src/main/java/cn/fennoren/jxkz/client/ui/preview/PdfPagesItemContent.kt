/*
 * Draws one PDF page bitmap as a lazy-list item and overlays the current text selection and its
 * two drag handles on it. Pointer gestures over the whole item go to pdfPageScrollerGestures, which
 * gets the page tokens, page sizes and the shared selection and search states. When the shared
 * selection holds tokens on this page, the leftmost and rightmost of them are passed through
 * pdfPagesMapX and pdfPagesMapY, together with the page size and two float states that the
 * overlay's size-change listener updates. The results place the highlight drawing and the start
 * and end handle hotspots. The MutableStates are shared with the caller and the helpers, so any
 * write to selected recomposes every page item that reads it.
 */
package cn.fennoren.jxkz.client.ui.preview

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp
import cn.fennoren.jxkz.client.ui.preview.pdf.PdfPageSize
import cn.fennoren.jxkz.client.ui.preview.pdf.PdfTextSearchHit
import cn.fennoren.jxkz.client.ui.preview.pdf.PdfTextToken
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

internal class PdfPagesItemContent(
    private val items: List<*>,
    private val tokens: List<PdfTextToken>,
    private val pageSizes: List<PdfPageSize>,
    private val selected: MutableState<List<PdfTextToken>>,
    private val keyboardController: SoftwareKeyboardController?,
    private val focusManager: FocusManager,
    private val searchQuery: MutableState<String>,
    private val searchVisible: MutableState<Boolean>,
    private val searchMsg: MutableState<String>,
    private val searchHitIndex: MutableIntState,
    private val searchHits: MutableState<List<PdfTextSearchHit>>,
) {
    @Composable
    operator fun invoke(lazyScope: LazyItemScope, index: Int) {
        // Every entry in items must be a Bitmap, or this cast throws.
        val bitmap = items[index] as Bitmap
        // Height over width, with width floored at 1 so a zero-width bitmap cannot divide by zero;
        // a 1000 by 1414 bitmap gives 1.414.
        val aspect = bitmap.height.toFloat() / bitmap.width.coerceAtLeast(1)
        val selection = selected.value
        // Recomputed only when the selection list instance or the page index changes.
        val pageSel = remember(selection, index) {
            selection.filter {
                it.pageIndex == index
            }
        }
        // The gesture coroutine restarts when index, tokens or pageSizes change. The states it
        // receives are read live, not used as keys.
        val modifier: Modifier = Modifier.fillMaxWidth().pointerInput(index, tokens, pageSizes) {
            pdfPageScrollerGestures(
                index,
                tokens,
                pageSizes,
                bitmap,
                selected,
                keyboardController,
                focusManager,
                searchQuery,
                searchVisible,
                searchMsg
            )
        }
        Box(
            modifier = modifier,
            contentAlignment = Alignment.TopStart
        ) {
            // The ratio is width over height, 1 / aspect, with aspect floored at 0.2 so it never
            // exceeds 5; aspect 1.414 gives about 0.707.
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = "PDF 第 " + (index + 1) + " 页",
                modifier = Modifier.fillMaxWidth().aspectRatio(1.0f / aspect.coerceAtLeast(0.2f))
            )
            // The overlay exists only for pages with selected tokens, which also keeps minBy and
            // maxBy below from throwing on an empty list.
            if (pageSel.isNotEmpty()) {
                // If no size entry exists for this index, the bitmap's pixel size stands in as the
                // page size.
                val pdfPageSize = pageSizes.getOrNull(index)
                    ?: PdfPageSize(bitmap.width.toFloat(), bitmap.height.toFloat())
                val density = LocalDensity.current
                // Both floats start at 0 and are kept per page index. They change only through the
                // size-change listener below.
                val pageBoxW = remember(index) { mutableFloatStateOf(0f) }
                val pageBoxH = remember(index) { mutableFloatStateOf(0f) }
                val leftmost = remember(pageSel) { pageSel.minBy { it.left } }
                val rightmost = remember(pageSel) { pageSel.maxBy { it.right } }
                val left = pdfPagesMapX(pdfPageSize, pageBoxW, leftmost.left)
                val right = pdfPagesMapX(pdfPageSize, pageBoxW, rightmost.right)
                // Takes the larger top of the two edge tokens, but at least the leftmost token's
                // lower edge with a 3.5 minimum height. Leftmost top 100, bottom 101 and rightmost
                // top 98 give max(100, 100 + 3.5) = 103.5.
                val bottom = pdfPagesMapY(pdfPageSize, pageBoxH,
                    max(leftmost.top, rightmost.top).coerceAtLeast(min(leftmost.top, leftmost.bottom)
                            + abs(leftmost.top - leftmost.bottom).coerceAtLeast(3.5f)))
                // At density 2.625, 22 dp is 57.75 px.
                val handleSizePx = with(density) { 22.dp.toPx() }
                // Restarts when the count or the mapped left or right edge changes. bottom is read
                // when the effect starts but is not a key.
                LaunchedEffect(pageSel.size, left, right) {
                    pdfHandleDebugLog(
                        index,
                        pageSel,
                        left,
                        right,
                        bottom
                    )
                }
                // The listener is remembered per state pair so that onSizeChanged does not get a
                // new lambda on each recomposition.
                Box(
                    modifier = Modifier.matchParentSize().onSizeChanged(remember(
                        pageBoxW,
                        pageBoxH
                    ) {
                        PdfPageBoxSizeListener(pageBoxW, pageBoxH)
                    }),
                    contentAlignment = Alignment.TopStart
                ) {
                    // Drawing gets the same 3.5 minimum token height and reads the search hit
                    // states, so a change to them redraws the page.
                    Canvas(
                        modifier = Modifier.matchParentSize(),
                        onDraw = {
                            PdfSelectionDrawing(
                                pdfPageSize,
                                pageSel,
                                leftmost,
                                3.5f,
                                rightmost,
                                searchHitIndex,
                                searchHits
                            )(this)
                        }
                    )
                    // Gives the handles a State that always holds the latest selection, even from
                    // gesture code started earlier.
                    val selectedRef = rememberUpdatedState(selected.value)
                    // Lower edge of the leftmost token, using the same rule as bottom. A token 1
                    // unit tall still counts as 3.5.
                    val leftHandleY = pdfPagesMapY(pdfPageSize, pageBoxH,
                        min(leftmost.top, leftmost.bottom)
                                + abs(leftmost.top - leftmost.bottom).coerceAtLeast(3.5f))
                    val rightHandleY = pdfPagesMapY(pdfPageSize, pageBoxH,
                        min(rightmost.top, rightmost.bottom)
                                + abs(rightmost.top - rightmost.bottom).coerceAtLeast(3.5f))
                    // Start handle at the selection's left edge, marked by true.
                    pdfPagesHandleHotspot(
                        handleSizePx,
                        density,
                        index,
                        pageBoxW,
                        pageBoxH,
                        selectedRef,
                        keyboardController,
                        focusManager,
                        searchQuery,
                        searchVisible,
                        searchMsg,
                        tokens,
                        pdfPageSize,
                        selected,
                        left,
                        leftHandleY,
                        true
                    )
                    // End handle at the rightmost token's right edge and lower edge, marked by
                    // false.
                    pdfPagesHandleHotspot(
                        handleSizePx,
                        density,
                        index,
                        pageBoxW,
                        pageBoxH,
                        selectedRef,
                        keyboardController,
                        focusManager,
                        searchQuery,
                        searchVisible,
                        searchMsg,
                        tokens,
                        pdfPageSize,
                        selected,
                        right,
                        rightHandleY,
                        false
                    )
                }
            }
        }
    }
}
