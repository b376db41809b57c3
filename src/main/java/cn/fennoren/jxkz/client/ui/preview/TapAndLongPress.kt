/*
 * Turns one touch on a rendered PDF page into a text selection and fills the search field from it.
 * A touch that lifts before the long-press timeout without leaving the touch slop selects the
 * tokens under it. A touch held past the timeout selects the whole segment under it, then consumes
 * events until the finger lifts. Both paths first scale the view position into page coordinates.
 * The result goes into the shared selected state, and fillSearchFromSelection runs on a tap hit,
 * on a non-empty long press, and again after the long press lifts.
 */
package cn.fennoren.jxkz.client.ui.preview

import android.graphics.Bitmap
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.platform.SoftwareKeyboardController
import cn.fennoren.jxkz.client.ui.board.boardToolsDebugLog
import cn.fennoren.jxkz.client.ui.preview.pdf.PdfPageSize
import cn.fennoren.jxkz.client.ui.preview.pdf.PdfTextExtractor
import cn.fennoren.jxkz.client.ui.preview.pdf.PdfTextToken

/**
 * 把视图内坐标换算成 PDF 页面坐标
 */
private fun AwaitPointerEventScope.mapPageXY(
    pageSizes: List<PdfPageSize>,
    pageIndex: Int,
    page: Bitmap,
    position: Offset,
): Pair<Float, Float> {
    // Clamping to 1 keeps the divisions below finite when the layout has zero width or height.
    val viewW = size.width.toFloat().coerceAtLeast(1f)
    val viewH = size.height.toFloat().coerceAtLeast(1f)
    // With no recorded size for this page index, the bitmap's pixel dimensions are used as the
    // page size.
    val pageSize = pageSizes.getOrNull(pageIndex) ?: PdfPageSize(page.width.toFloat(), page.height.toFloat())
    // Each axis is scaled on its own: a 500 px wide view over a 1000-unit wide page maps x = 100
    // to 200.
    val pageX = position.x * (pageSize.width / viewW)
    val pageY = position.y * (pageSize.height / viewH)
    return pageX to pageY
}

/**
 * Maps the touch into page space, then returns whatever selectTokenAt picks at that point on this
 * page.
 */
private fun AwaitPointerEventScope.hitToken(
    tokens: List<PdfTextToken>,
    pageIndex: Int,
    pageSizes: List<PdfPageSize>,
    page: Bitmap,
    position: Offset,
): List<PdfTextToken> {
    val (pageX, pageY) = mapPageXY(pageSizes, pageIndex, page, position)
    return PdfTextExtractor.selectTokenAt(tokens, pageIndex, pageX, pageY)
}

/**
 * Same mapping as hitToken, but the pick is the segment that selectSegmentAt finds at the point.
 */
private fun AwaitPointerEventScope.hitSeg(
    tokens: List<PdfTextToken>,
    pageIndex: Int,
    pageSizes: List<PdfPageSize>,
    page: Bitmap,
    position: Offset,
): List<PdfTextToken> {
    val (pageX, pageY) = mapPageXY(pageSizes, pageIndex, page, position)
    return PdfTextExtractor.selectSegmentAt(tokens, pageIndex, pageX, pageY)
}

/**
 * 短按词选、长按整行选；长按松手后再 fillSearchFromSelection。
 */
internal suspend fun AwaitPointerEventScope.handleTapAndLongPress(
    pageIndex: Int,
    tokens: List<PdfTextToken>,
    pageSizes: List<PdfPageSize>,
    page: Bitmap,
    selected: MutableState<List<PdfTextToken>>,
    keyboardController: SoftwareKeyboardController?,
    focusManager: FocusManager,
    searchQuery: MutableState<String>,
    searchVisible: MutableState<Boolean>,
    searchMsg: MutableState<String>,
) {
    // requireUnconsumed = false lets the gesture start even if another handler already consumed
    // the down.
    val down = awaitFirstDown(requireUnconsumed = false)
    val longPressMs = viewConfiguration.longPressTimeoutMillis

    var liftedEarly = false
    var cancelledByMove = false
    // 超时前松手或移动超过 touchSlop 时返回 false；超时则为 null（长按）
    val longPressOrRelease = withTimeoutOrNull(longPressMs) {
        // Only the first pointer is watched. The block ends with false on an early lift or a slop
        // exit, while withTimeoutOrNull yields null if the timeout passes first, which marks a
        // long press.
        while (true) {
            val event = awaitPointerEvent()
            val change = event.changes.firstOrNull { it.id == down.id }
            // A missing change for the down id counts as a lift, just like pressed turning false.
            if (change == null || !change.pressed) {
                liftedEarly = true
                break
            }
            // Distance is measured from the original down position, not from the previous event.
            if ((change.position - down.position).getDistance() > viewConfiguration.touchSlop) {
                cancelledByMove = true
                break
            }
        }
        false
    }

    if (longPressOrRelease != null || !down.pressed) {
        // A move past the slop selects nothing; only a clean early lift selects.
        if (!cancelledByMove && liftedEarly) {
            val hit = hitToken(tokens, pageIndex, pageSizes, page, down.position)
            // An empty hit leaves the previous selection untouched.
            if (hit.isNotEmpty()) {
                selected.value = hit
                fillSearchFromSelection(keyboardController, focusManager, searchQuery, searchVisible, searchMsg, hit)
                down.consume()
                // 【debug】短按选词后回填
                boardToolsDebugLog(
                    hypothesisId = "H3_TAP_SEL",
                    location = "PdfPagesScroller.tap",
                    message = "token selected",
                    data = mapOf("page" to pageIndex, "n" to hit.size, "w" to "%.1f".format(hit.first().width), "text" to PdfTextExtractor.joinedText(hit).take(40), "filledSearch" to true),
                    runId = "pdf-sel-fill-836",
                )
            }
        }
        return
    }

    // The hit uses the down position, so drift within the slop during the hold does not change it.
    val segment = hitSeg(tokens, pageIndex, pageSizes, page, down.position)
    // Assigned even when empty, so a long press on blank space clears the earlier selection.
    selected.value = segment
    if (segment.isNotEmpty()) {
        fillSearchFromSelection(keyboardController, focusManager, searchQuery, searchVisible, searchMsg, segment)
    }
    down.consume()
    // 【debug】长按整行选
    boardToolsDebugLog(
        hypothesisId = "H1_LONG_LINE",
        location = "PdfPagesScroller.longPress",
        message = "segment selected",
        data = mapOf("page" to pageIndex, "n" to segment.size, "spanW" to "%.1f".format(if (segment.isEmpty()) 0f else segment.maxOf { t -> t.right } - segment.minOf { t -> t.left }), "text" to PdfTextExtractor.joinedText(segment).take(40), "filledSearch" to segment.isNotEmpty()),
        runId = "pdf-sel-fill-836",
    )

    // 保持长按未松手时的选中；松手后收尾
    var waitingUp = true
    while (waitingUp) {
        val event = awaitPointerEvent()
        // If the tracked pointer drops out of the event, the function returns without the final
        // fill.
        val change = event.changes.firstOrNull { it.id == down.id } ?: return
        if (change.pressed) {
            change.consume()
            continue
        }
        waitingUp = false
    }

    // Runs after the lift with selected.value, even when that list is empty.
    fillSearchFromSelection(keyboardController, focusManager, searchQuery, searchVisible, searchMsg, selected.value)
    // 【debug】松开时再回填并记录
    val finalSel = selected.value
    // Counts distinct lines by midY rounded to one decimal, so tokens at 120.04 and 120.01 both
    // read 120.0 and form one band.
    val yBandsAfterUp = finalSel.map { "%.1f".format(it.midY) }.distinct().size
    boardToolsDebugLog(
        hypothesisId = "H_LP_NO_DRAG",
        location = "PdfPagesScroller.longPress",
        message = "up-no-expand",
        data = mapOf("page" to pageIndex, "n" to finalSel.size, "yBands" to yBandsAfterUp, "text" to PdfTextExtractor.joinedText(finalSel).take(48)),
        runId = "pdf-sel-ime-845",
    )
}
