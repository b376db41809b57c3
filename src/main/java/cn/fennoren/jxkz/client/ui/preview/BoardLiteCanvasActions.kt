package cn.fennoren.jxkz.client.ui.preview

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.SoftwareKeyboardController
import cn.fennoren.jxkz.client.data.AppContainer
import cn.fennoren.jxkz.client.data.ProbeListItemDto
import cn.fennoren.jxkz.client.ui.board.BoardLiteDoc
import cn.fennoren.jxkz.client.ui.board.BoardLitePad
import cn.fennoren.jxkz.client.ui.board.BoardLiteSide
import cn.fennoren.jxkz.client.ui.board.BoardRightTab
import cn.fennoren.jxkz.client.ui.board.boardToolsDebugLog
import cn.fennoren.jxkz.client.ui.board.loadRecommendedTiming
import cn.fennoren.jxkz.client.ui.common.NetworkFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.min

/**
 * Board geometry is shown in display coordinates, whose x starts at the board's left edge
 * (docOriginX is the smallest x of the document); y keeps the document's value.
 */
internal fun toDisplayPad(docOriginX: Float, pad: BoardLitePad): BoardLitePad = pad.copy(x = pad.x - docOriginX)

/** An element on [side] is drawn when the filter shows both faces or the element is on both. */
internal fun visibleOn(side: BoardLiteSide, filter: BoardLiteSide): Boolean =
    filter == BoardLiteSide.Both || side == BoardLiteSide.Both || side == filter

/** Pixels per board unit at scale 1: the board fits the canvas with a 5% margin; 0 before layout. */
internal fun boardBaseScale(canvasSize: Size, worldW: Float, worldH: Float): Float =
    if (canvasSize.width <= 0f || canvasSize.height <= 0f) 0f
    else 0.95f * min(canvasSize.width / worldW.coerceAtLeast(1f), canvasSize.height / worldH.coerceAtLeast(1f))

/**
 * Screen position of the display point (x, y). The board's y grows upwards and the screen's
 * downwards; a mirrored view runs x the other way around the canvas centre.
 */
internal fun boardToScreen(
    x: Float, y: Float, canvasSize: Size, scale: Float, offset: Offset,
    worldW: Float, worldH: Float, minX: Float, minY: Float, mirrored: Boolean,
): Offset {
    val k = boardBaseScale(canvasSize, worldW, worldH) * scale
    val dx = (x - minX - worldW / 2f) * k
    return Offset(
        canvasSize.width / 2f + offset.x + if (mirrored) -dx else dx,
        canvasSize.height / 2f + offset.y - (y - minY - worldH / 2f) * k,
    )
}

/** Zooms in to at least 4× (within [maxScale]) and pans so that (x, y) sits at the canvas centre. */
private fun centerOn(
    x: Float, y: Float, scale: MutableFloatState, maxScale: Float, worldW: Float, worldH: Float,
    canvasSize: Size, minX: Float, minY: Float, mirrored: Boolean, offset: MutableState<Offset>,
) {
    scale.floatValue = scale.floatValue.coerceAtLeast(min(4f, maxScale))
    val k = boardBaseScale(canvasSize, worldW, worldH) * scale.floatValue
    val dx = (x - minX - worldW / 2f) * k
    offset.value = Offset(if (mirrored) dx else -dx, (y - minY - worldH / 2f) * k)
}

internal fun toggleMirror(isMirrored: MutableState<Boolean>, sideFilter: MutableState<BoardLiteSide>) {
    isMirrored.value = !isMirrored.value
    boardToolsDebugLog("H_BOARD_VIEW", "BoardLiteCanvas.mirror", "toggle", mapOf("mirrored" to isMirrored.value, "side" to sideFilter.value))
}

/**
 * Steps the shown face Both → Top (A) → Bottom (B) → Both, skipping a face the document has no
 * pads on. The B face is seen from below, so it is mirrored; the view goes back to fit.
 */
internal fun toggleAbSide(
    doc: BoardLiteDoc,
    docOriginX: Float,
    sideFilter: MutableState<BoardLiteSide>,
    isMirrored: MutableState<Boolean>,
    scale: MutableFloatState,
    offset: MutableState<Offset>,
) {
    val order = listOf(BoardLiteSide.Both, BoardLiteSide.Top, BoardLiteSide.Bottom)
    var next = sideFilter.value
    do {
        next = order[(order.indexOf(next) + 1) % order.size]
    } while (next != BoardLiteSide.Both && doc.pads.none { it.side == next })
    sideFilter.value = next
    isMirrored.value = next == BoardLiteSide.Bottom
    scale.floatValue = 1f
    offset.value = Offset.Zero
    boardToolsDebugLog("H_BOARD_VIEW", "BoardLiteCanvas.side", "toggle", mapOf("side" to next, "originX" to docOriginX))
}

internal fun clearSelection(
    selectedPad: MutableState<BoardLitePad?>,
    highlightedNet: MutableState<String?>,
    signalQuery: MutableState<String>,
    boardSearch: MutableState<String>,
) {
    selectedPad.value = null
    highlightedNet.value = null
    signalQuery.value = ""
    boardSearch.value = ""
}

/**
 * Selects a display pad and highlights its net; a pad on a face that is hidden switches the
 * filter to that face. [center] also brings it to the middle of the canvas. A pick made while
 * the search panel is closed drops the stale query.
 */
internal fun selectPad(
    keyboardController: SoftwareKeyboardController?,
    focusManager: FocusManager,
    selectedPad: MutableState<BoardLitePad?>,
    highlightedNet: MutableState<String?>,
    boardSearch: MutableState<String>,
    searchVisible: MutableState<Boolean>,
    sideFilter: MutableState<BoardLiteSide>,
    scale: MutableFloatState,
    maxScale: Float,
    worldW: Float,
    worldH: Float,
    canvasSize: MutableState<Size>,
    minX: Float,
    minY: Float,
    isMirrored: MutableState<Boolean>,
    offset: MutableState<Offset>,
    pad: BoardLitePad,
    center: Boolean,
) {
    keyboardController?.hide()
    focusManager.clearFocus()
    selectedPad.value = pad
    highlightedNet.value = pad.net.trim().ifEmpty { null }
    if (!visibleOn(pad.side, sideFilter.value)) sideFilter.value = pad.side
    if (!searchVisible.value) boardSearch.value = ""
    if (center) centerOn(pad.x, pad.y, scale, maxScale, worldW, worldH, canvasSize.value, minX, minY, isMirrored.value, offset)
}

/**
 * Applies hit [index] of [boardSearchHits]: selects and centres its pad; a net hit highlights the
 * net, a part hit only the part.
 */
internal fun applySearchHit(
    boardSearchHits: List<BoardLiteCanvasSearchHit>,
    boardHitIndex: MutableIntState,
    docOriginX: Float,
    selectedPad: MutableState<BoardLitePad?>,
    highlightedNet: MutableState<String?>,
    boardSearch: MutableState<String>,
    searchVisible: MutableState<Boolean>,
    sideFilter: MutableState<BoardLiteSide>,
    scale: MutableFloatState,
    maxScale: Float,
    worldW: Float,
    worldH: Float,
    canvasSize: MutableState<Size>,
    minX: Float,
    minY: Float,
    isMirrored: MutableState<Boolean>,
    offset: MutableState<Offset>,
    keyboardController: SoftwareKeyboardController?,
    focusManager: FocusManager,
    hit: BoardLiteCanvasSearchHit,
    index: Int,
) {
    if (index !in boardSearchHits.indices) return
    boardHitIndex.intValue = index
    searchVisible.value = true
    val pad = hit.pad ?: return
    selectPad(
        keyboardController, focusManager, selectedPad, highlightedNet, boardSearch, searchVisible,
        sideFilter, scale, maxScale, worldW, worldH, canvasSize, minX, minY, isMirrored, offset,
        toDisplayPad(docOriginX, pad), true,
    )
    highlightedNet.value = if (hit.kind == BoardHitKindNet) hit.label else null
}

internal const val BoardHitKindPart = "元件"
internal const val BoardHitKindNet = "网络"

/**
 * Picks timing row [index] (out of range does nothing): shows the Timing tab, highlights the
 * row's net as the board names it and selects its pad (the row's part and pin, else the net's
 * first pad).
 */
internal fun pickTimingIndex(
    doc: BoardLiteDoc,
    timingItems: MutableState<List<ProbeListItemDto>>,
    selectedTimingIndex: MutableIntState,
    rightTab: MutableState<BoardRightTab>,
    rightPanelForced: MutableState<Boolean>,
    boardNetNames: List<String>,
    highlightedNet: MutableState<String?>,
    scale: MutableFloatState,
    docOriginX: Float,
    selectedPad: MutableState<BoardLitePad?>,
    sideFilter: MutableState<BoardLiteSide>,
    maxScale: Float,
    worldW: Float,
    worldH: Float,
    canvasSize: MutableState<Size>,
    minX: Float,
    minY: Float,
    isMirrored: MutableState<Boolean>,
    offset: MutableState<Offset>,
    keyboardController: SoftwareKeyboardController?,
    focusManager: FocusManager,
    boardSearch: MutableState<String>,
    searchVisible: MutableState<Boolean>,
    index: Int,
) {
    val item = timingItems.value.getOrNull(index) ?: return
    selectedTimingIndex.intValue = index
    rightTab.value = BoardRightTab.Timing
    rightPanelForced.value = true
    val wanted = item.netName?.trim().orEmpty()
    val net = boardNetNames.firstOrNull { it.equals(wanted, ignoreCase = true) }
    val pad = doc.pads.firstOrNull {
        it.ref.equals(item.refDes, ignoreCase = true) && it.pinName.equals(item.pinName, ignoreCase = true)
    } ?: net?.let { n -> doc.pads.firstOrNull { it.net.trim().equals(n, ignoreCase = true) } }
    if (pad != null) {
        selectPad(
            keyboardController, focusManager, selectedPad, highlightedNet, boardSearch, searchVisible,
            sideFilter, scale, maxScale, worldW, worldH, canvasSize, minX, minY, isMirrored, offset,
            toDisplayPad(docOriginX, pad), true,
        )
    }
    highlightedNet.value = net ?: wanted.ifEmpty { null }
}

/** Loads the board's recommended measuring points into the Timing tab and picks the first. */
internal fun loadTiming(
    scope: CoroutineScope,
    timingBusy: MutableState<Boolean>,
    timingStatus: MutableState<String?>,
    rightTab: MutableState<BoardRightTab>,
    rightPanelForced: MutableState<Boolean>,
    container: AppContainer,
    boardFileId: String,
    timingItems: MutableState<List<ProbeListItemDto>>,
    doc: BoardLiteDoc,
    selectedTimingIndex: MutableIntState,
    boardNetNames: List<String>,
    highlightedNet: MutableState<String?>,
    scale: MutableFloatState,
    docOriginX: Float,
    selectedPad: MutableState<BoardLitePad?>,
    sideFilter: MutableState<BoardLiteSide>,
    maxScale: Float,
    worldW: Float,
    worldH: Float,
    canvasSize: MutableState<Size>,
    minX: Float,
    minY: Float,
    isMirrored: MutableState<Boolean>,
    offset: MutableState<Offset>,
    keyboardController: SoftwareKeyboardController?,
    focusManager: FocusManager,
    boardSearch: MutableState<String>,
    searchVisible: MutableState<Boolean>,
) {
    if (timingBusy.value) return
    timingBusy.value = true
    timingStatus.value = null
    rightTab.value = BoardRightTab.Timing
    rightPanelForced.value = true
    scope.launch {
        loadRecommendedTiming(container, boardFileId).onSuccess { list ->
            val items = list.items.orEmpty()
            timingItems.value = items
            selectedTimingIndex.intValue = -1
            timingStatus.value = if (items.isEmpty()) "暂无推荐时序" else "${list.title.orEmpty()} · ${items.size} 点".trimStart(' ', '·')
            pickTimingIndex(
                doc, timingItems, selectedTimingIndex, rightTab, rightPanelForced, boardNetNames, highlightedNet,
                scale, docOriginX, selectedPad, sideFilter, maxScale, worldW, worldH, canvasSize, minX, minY,
                isMirrored, offset, keyboardController, focusManager, boardSearch, searchVisible, 0,
            )
        }.onFailure {
            timingStatus.value = NetworkFormatter.apiErrorMessage(it)
        }
        timingBusy.value = false
    }
}

/**
 * Opens the PDF of this session (else the last PDF opened) with the selected net, else the
 * selected pad's part, else the search, else the locate query as its search.
 */
internal fun jumpToPdf(
    container: AppContainer,
    boardFileId: String,
    highlightedNet: MutableState<String?>,
    selectedPad: MutableState<BoardLitePad?>,
    boardSearch: MutableState<String>,
    locateQuery: String,
    searchVisible: MutableState<Boolean>,
) {
    val query = highlightedNet.value?.takeIf { it.isNotBlank() }
        ?: selectedPad.value?.ref?.takeIf { it.isNotBlank() }
        ?: boardSearch.value.trim().takeIf { it.isNotEmpty() }
        ?: locateQuery
    val target = container.oppositeInSession(boardFileId, wantPdf = true) ?: container.lastPdfPreview ?: return
    searchVisible.value = false
    container.openCrossJump(target, query, fromFileId = boardFileId)
}
