/*
 * Shows an interactive board view from the pads, part rectangles and outline segments in doc, with
 * a side panel of pins, nets and timing points. Bounds and lookup tables are derived once per doc.
 * View and selection state is remembered per file.id, so opening another file starts fresh.
 * Gestures, toolbar buttons, search, list rows and timing picks all write the same state holders
 * (scale, offset, selectedPad, highlightedNet, sideFilter, isMirrored). The Canvas and panels read
 * those holders on the next recomposition or draw. Drawing and hit testing both map display
 * coordinates to pixels through boardToScreen, so a pad is hit where it is drawn.
 */
package cn.fennoren.jxkz.client.ui.preview

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.toSize
import cn.fennoren.jxkz.client.data.AppContainer
import cn.fennoren.jxkz.client.data.ProbeListItemDto
import cn.fennoren.jxkz.client.ui.board.BoardLiteDoc
import cn.fennoren.jxkz.client.ui.board.BoardLitePad
import cn.fennoren.jxkz.client.ui.board.BoardLiteSide
import cn.fennoren.jxkz.client.ui.board.BoardRepairCasesSheet
import cn.fennoren.jxkz.client.ui.board.BoardRightTab
import cn.fennoren.jxkz.client.ui.board.BoardTimingPanel
import kotlinx.coroutines.flow.first
import kotlin.math.max
import kotlin.math.min

/**
 * The board viewer (log tag BoardLiteCanvas): parts, pads and outline of [doc] with pan, pinch-zoom
 * and double-tap; a tap on a pad selects it and highlights its net; the Pins / Nets / Timing panel,
 * search, mirror, A/B side, repair cases and the jump to the open PDF. While [active], a locate
 * query arriving with [file] selects its first hit.
 */
@Composable
internal fun BoardLiteCanvas(container: AppContainer, file: PreviewFileRef, doc: BoardLiteDoc, active: Boolean) {
    val scope = rememberCoroutineScope()
    val keyboardController = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    val density = LocalDensity.current
    val previewSession = container.previewSession.collectAsState()

    // Bounds of the document; display coordinates start at its left edge (see toDisplayPad).
    val bounds = remember(doc) {
        // Pad centres, both x extents of each part and both endpoints of each outline segment all
        // count toward the bounds; ys collects the matching y values.
        val xs = doc.pads.map { it.x } + doc.parts.flatMap { listOf(it.minX, it.maxX) } + doc.outline.flatMap { listOf(it.x1, it.x2) }
        val ys = doc.pads.map { it.y } + doc.parts.flatMap { listOf(it.minY, it.maxY) } + doc.outline.flatMap { listOf(it.y1, it.y2) }
        // An empty document falls back to bounds (0, 0, 1, 1). For pads at x 10..50 and a part
        // with minX 5, bounds[0] is 5, and every display x is measured from there.
        floatArrayOf(xs.minOrNull() ?: 0f, ys.minOrNull() ?: 0f, xs.maxOrNull() ?: 1f, ys.maxOrNull() ?: 1f)
    }
    val docOriginX = bounds[0]
    // Display x already has docOriginX subtracted, so the left edge is 0. Display y is not
    // shifted, so minY stays the document's smallest y.
    val minX = 0f
    val minY = bounds[1]
    // If every element shares one x, the width is still 1, which keeps the centring arithmetic in
    // boardToScreen finite.
    val worldW = (bounds[2] - bounds[0]).coerceAtLeast(1f)
    val worldH = (bounds[3] - bounds[1]).coerceAtLeast(1f)
    val maxScale = 60f
    // Hit testing and pad drawing use these shifted copies, while doc.pads keeps document x.
    // Search and timing picks convert with toDisplayPad before selecting.
    val displayPads = remember(doc) { doc.pads.map { toDisplayPad(docOriginX, it) } }
    // Keys are lowercased, so every lookup here also lowercases the designator, which makes
    // lookups case-insensitive.
    val padsByRefAll = remember(doc) { doc.pads.groupBy { it.ref.lowercase() } }
    val boardNetNames = remember(doc) {
        doc.pads.map(BoardNetNameTrim).filter(BoardNetNameNonEmpty).distinctBy(BoardNetNameLowercase)
    }

    // Keyed on file.id rather than doc, so a re-parsed doc for the same file keeps zoom, side and
    // selection, but another file resets them all.
    val scale = remember(file.id) { mutableFloatStateOf(1f) }
    val offset = remember(file.id) { mutableStateOf(Offset.Zero) }
    val canvasSize = remember(file.id) { mutableStateOf(Size.Zero) }
    val isMirrored = remember(file.id) { mutableStateOf(false) }
    val sideFilter = remember(file.id) { mutableStateOf(BoardLiteSide.Both) }
    val selectedPad = remember(file.id) { mutableStateOf<BoardLitePad?>(null) }
    val highlightedNet = remember(file.id) { mutableStateOf<String?>(null) }
    val boardSearch = remember(file.id) { mutableStateOf("") }
    val searchVisible = remember(file.id) { mutableStateOf(false) }
    // -1 means no hit has been applied yet; the counter shows index + 1, so a fresh search reads
    // "0/N".
    val boardHitIndex = remember(file.id) { mutableIntStateOf(-1) }
    val signalQuery = remember(file.id) { mutableStateOf("") }
    val rightPanelForced = remember(file.id) { mutableStateOf(false) }
    val rightTab = remember(file.id) { mutableStateOf(BoardRightTab.Pins) }
    val timingBusy = remember(file.id) { mutableStateOf(false) }
    val timingStatus = remember(file.id) { mutableStateOf<String?>(null) }
    val timingItems = remember(file.id) { mutableStateOf<List<ProbeListItemDto>>(emptyList()) }
    val selectedTimingIndex = remember(file.id) { mutableIntStateOf(-1) }
    val showRepairCases = remember(file.id) { mutableStateOf(false) }
    val chromeVisible = remember(file.id) { mutableStateOf(true) }
    // Holds the last locateSeq that was acted on, so recomposition or toggling active does not
    // re-run the same locate. Starting at 0 means a locateSeq of 0 counts as handled.
    val handledLocateSeq = remember(file.id) { mutableLongStateOf(0L) }

    // Read once per composition; the draw lambda, panels and status line all use these snapshots.
    val net = highlightedNet.value
    val selected = selectedPad.value
    // Recomputed only when doc or the query text changes; boardNetNames and padsByRefAll also
    // derive from doc, so the three inputs stay consistent.
    val hits = remember(doc, boardSearch.value) { boardSearchHits(doc, boardNetNames, padsByRefAll, boardSearch.value) }
    // Pads whose side is Both pass every filter (see visibleOn).
    val visiblePads = remember(displayPads, sideFilter.value) { displayPads.filter { visibleOn(it.side, sideFilter.value) } }
    val netPads = remember(doc, net) {
        // Net names are compared trimmed and case-insensitive, the same test the canvas uses to
        // colour on-net pads. Entries sharing a PinListLabel collapse into one.
        if (net == null) emptyList() else doc.pads.filter { it.net.trim().equals(net, ignoreCase = true) }.distinctBy(PinListLabel)
    }
    // The resulting designators drive the cyan outline of parts touching the highlighted net.
    val highlightRefs = remember(netPads) { netPads.map(BoardLiteCanvasHighlightRefsMap).filter(BoardLiteCanvasHighlightRefsFilter).toSet() }
    // Keyed on the selected ref rather than the pad, so tapping another pin of the same part does
    // not rebuild the list.
    val pinItems = remember(doc, selected?.ref) {
        selected?.let { padsByRefAll[it.ref.lowercase()].orEmpty().map(BoardLiteCanvasPinListMap).distinctBy(PinNetLabel) }.orEmpty()
    }
    // Re-evaluated whenever the preview session emits. It uses the same lookup as jumpToPdf, so
    // the button appears exactly when jumpToPdf has a target.
    val showCrossJump = remember(previewSession.value) {
        (container.oppositeInSession(file.id, wantPdf = true) ?: container.lastPdfPreview) != null
    }

    // These action objects are rebuilt every composition, so each captures this composition's hits
    // and geometry together with the shared state holders.
    val searchHitSelected = SearchHitSelected(
        hits, boardHitIndex, docOriginX, selectedPad, highlightedNet, boardSearch, searchVisible, sideFilter,
        scale, maxScale, worldW, worldH, canvasSize, minX, minY, isMirrored, offset, keyboardController, focusManager,
    )
    val firstHit = BoardLiteFirstHit(
        hits, boardHitIndex, docOriginX, selectedPad, highlightedNet, boardSearch, searchVisible, sideFilter,
        scale, maxScale, worldW, worldH, canvasSize, minX, minY, isMirrored, offset, keyboardController, focusManager,
    )
    val searchVisibility = BoardLiteSearchVisibility(keyboardController, focusManager, searchVisible)
    val loadTimingAction = LoadTiming(
        scope, timingBusy, timingStatus, rightTab, rightPanelForced, container, file.id, timingItems, doc,
        selectedTimingIndex, boardNetNames, highlightedNet, scale, docOriginX, selectedPad, sideFilter, maxScale,
        worldW, worldH, canvasSize, minX, minY, isMirrored, offset, keyboardController, focusManager, boardSearch,
        searchVisible,
    )
    val timingPrev = BoardLiteTimingPrev(
        selectedTimingIndex, doc, timingItems, rightTab, rightPanelForced, boardNetNames, highlightedNet, scale,
        docOriginX, selectedPad, sideFilter, maxScale, worldW, worldH, canvasSize, minX, minY, isMirrored, offset,
        keyboardController, focusManager, boardSearch, searchVisible,
    )
    val timingNext = BoardLiteTimingNext(
        selectedTimingIndex, doc, timingItems, rightTab, rightPanelForced, boardNetNames, highlightedNet, scale,
        docOriginX, selectedPad, sideFilter, maxScale, worldW, worldH, canvasSize, minX, minY, isMirrored, offset,
        keyboardController, focusManager, boardSearch, searchVisible,
    )

    // Gestures: a pinch or drag moves the view, a tap picks the nearest pad, a double tap zooms.
    val clickSlop = with(density) { 8.dp.toPx() }
    // Minimum tap radius in pixels, so pads smaller than a fingertip at low zoom can still be
    // picked.
    val touchRadius = with(density) { 14.dp.toPx() }
    // Single-slot arrays act as mutable cells that survive across gestures without being State, so
    // writing them never triggers recomposition.
    val lastTapPos = remember { arrayOf(Offset.Unspecified) }
    val lastTapMs = remember { longArrayOf(0L) }
    // The pointerInput(Unit) coroutine starts once; rememberUpdatedState lets it always call the
    // newest lambda, with the current visiblePads and geometry.
    val zoomAtState = rememberUpdatedState<(Offset, Float, Offset) -> Unit> { centroid, zoom, pan ->
        val s = scale.floatValue
        // The new scale is kept between 0.5 and maxScale (60).
        val s2 = (s * zoom).coerceIn(0.5f, maxScale)
        val mid = Offset(canvasSize.value.width / 2f, canvasSize.value.height / 2f)
        // The board point that was under the previous centroid stays under the current one.
        offset.value = centroid - mid - (centroid - pan - mid - offset.value) * (s2 / s)
        scale.floatValue = s2
    }
    // From scale 1, successive double taps give 2.5, 6.25, 15.6 and 39. Since 39 is at least
    // maxScale / 2 (30), the next double tap resets the view.
    val doubleTapState = rememberUpdatedState<(Offset) -> Unit> { at ->
        if (scale.floatValue >= maxScale / 2f) ResetScaleAndOffset(scale, offset)() else zoomAtState.value(at, 2.5f, Offset.Zero)
    }
    val hitTestState = rememberUpdatedState<(Offset) -> Unit> { at ->
        val k = boardBaseScale(canvasSize.value, worldW, worldH) * scale.floatValue
        fun screenOf(p: BoardLitePad) =
            boardToScreen(p.x, p.y, canvasSize.value, scale.floatValue, offset.value, worldW, worldH, minX, minY, isMirrored.value)
        // Only the nearest visible pad is considered; comparing squared distances avoids a square
        // root per pad.
        val best = visiblePads.minByOrNull { (screenOf(it) - at).getDistanceSquared() }
        // The tap counts if it lies within the larger of the pad's drawn radius and touchRadius.
        // For example, radius 0.5 at k 10 is 5 px, so the 14 dp radius applies.
        if (best != null && (screenOf(best) - at).getDistance() <= max(best.radius * k, touchRadius)) {
            // Passing center = false keeps the view where it is after a tap.
            selectPad(
                keyboardController, focusManager, selectedPad, highlightedNet, boardSearch, searchVisible, sideFilter,
                scale, maxScale, worldW, worldH, canvasSize, minX, minY, isMirrored, offset, best, false,
            )
        } else {
            // A tap that misses every pad hides or shows the toolbar and search chrome instead.
            chromeVisible.value = !chromeVisible.value
        }
    }
    // The Android Paint is created once. Its textSize is reassigned on every composition, so a
    // density change takes effect.
    val labelPaint = remember { Paint().apply { color = Color(0xFFCFD8DC).toArgb(); isAntiAlias = true } }
    labelPaint.textSize = with(density) { 10.sp.toPx() }

    BoxWithConstraints(Modifier.fillMaxSize().background(Color(0xFF101010))) {
        // A view wider than tall counts as landscape, and landscape always shows the right panel.
        val landscapeLayout = maxWidth > maxHeight
        val layoutLog = BoardLiteLayoutLog(landscapeLayout, this, scale, offset, chromeVisible)
        LaunchedEffect(landscapeLayout) { layoutLog() }
        val railLog = BoardLiteRailLog(showCrossJump, previewSession, searchVisible)
        LaunchedEffect(showCrossJump, searchVisible.value) { railLog() }
        // Restarts whenever the file, its locate sequence or the active flag changes.
        LaunchedEffect(file.id, file.locateSeq, active) {
            val q = file.locateQuery?.trim().orEmpty()
            // An inactive screen leaves the sequence unmarked, so the same query still applies
            // once this viewer becomes active.
            if (!active || q.isEmpty() || handledLocateSeq.longValue == file.locateSeq) return@LaunchedEffect
            // Marked before the first suspension, so a recomposition during the wait below does
            // not start a second locate.
            handledLocateSeq.longValue = file.locateSeq
            BoardLiteSearchQuery(boardSearch, boardHitIndex)(q)
            searchVisible.value = true
            // Suspends until the canvas has a measured width. Centring before layout would compute
            // with a base scale of 0 and leave the pad off centre.
            snapshotFlow { canvasSize.value }.first { it.width > 0f }
            // Hits are computed from q directly because hits in this coroutine is the value
            // captured from the composition that launched it, before boardSearch changed.
            BoardLiteFirstHit(
                boardSearchHits(doc, boardNetNames, padsByRefAll, q), boardHitIndex, docOriginX, selectedPad,
                highlightedNet, boardSearch, searchVisible, sideFilter, scale, maxScale, worldW, worldH, canvasSize,
                minX, minY, isMirrored, offset, keyboardController, focusManager,
            )()
        }

        Column(Modifier.fillMaxSize()) {
            if (chromeVisible.value) {
                // The toolbar scrolls horizontally so every button stays reachable on a narrow
                // screen.
                Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
                    BoardToolButton("搜索") { searchVisibility(!searchVisible.value) }
                    BoardToolButton("镜像", ToggleMirror(isMirrored, sideFilter))
                    // The label names the face currently shown; each press advances it through
                    // toggleAbSide.
                    BoardToolButton(sideLabel(sideFilter.value), ToggleAbSide(doc, docOriginX, sideFilter, isMirrored, scale, offset))
                    BoardToolButton("复位", ResetScaleAndOffset(scale, offset))
                    BoardToolButton(
                        "清除",
                        ClearSelectionAndShowPins(selectedPad, highlightedNet, signalQuery, boardSearch, rightPanelForced, rightTab),
                    )
                    BoardToolButton("时序") {
                        rightTab.value = BoardRightTab.Timing
                        rightPanelForced.value = true
                    }
                    BoardToolButton("维修案例", ShowRepairCasesTrue(showRepairCases))
                    // Shown only when showCrossJump found a PDF target.
                    if (showCrossJump) {
                        BoardToolButton(
                            "转到PDF",
                            JumpToPdf(container, file.id, highlightedNet, selectedPad, boardSearch, file.locateQuery.orEmpty(), searchVisible),
                        )
                    }
                }
            }
            if (searchVisible.value) {
                Column(Modifier.fillMaxWidth().padding(horizontal = 6.dp)) {
                    OutlinedTextField(
                        value = boardSearch.value,
                        onValueChange = BoardLiteSearchQuery(boardSearch, boardHitIndex)::invoke,
                        label = { Text("搜索元件/网络") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                        keyboardActions = KeyboardActions(onSearch = { firstHit() }),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            when {
                                // A blank query shows no counter at all.
                                boardSearch.value.isBlank() -> ""
                                hits.isEmpty() -> "无结果"
                                else -> "${boardHitIndex.intValue + 1}/${hits.size}"
                            },
                            color = Color(0xFFB0BEC5),
                            fontSize = 12.sp,
                        )
                        BoardToolButton("上一个") { searchHitSelected(boardHitIndex.intValue - 1) }
                        BoardToolButton("下一个") { searchHitSelected(boardHitIndex.intValue + 1) }
                        BoardToolButton("清空", ClearSearchAndHitIndex(boardSearch, boardHitIndex))
                        BoardToolButton("关闭") { searchVisibility(false) }
                    }
                    if (hits.isNotEmpty()) {
                        // The hit list is capped at 140 dp so the canvas keeps most of the height.
                        LazyColumn(Modifier.fillMaxWidth().heightIn(max = 140.dp)) {
                            val row = BoardSearchHitsPanelItemContent(hits, boardHitIndex.intValue, searchHitSelected)
                            items(hits.size, key = BoardSearchHitsPanelItemKey(BoardSearchHitsPanelLabel, hits), contentType = BoardSearchHitsPanelItemType(hits)) {
                                row(this, it)
                            }
                        }
                    }
                }
            }
            // weight(1f) gives the canvas and side panel all the height left between the search
            // area and the status line.
            Row(Modifier.weight(1f).fillMaxWidth()) {
                Canvas(
                    Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .clipToBounds()
                        .onSizeChanged { canvasSize.value = it.toSize() }
                        .pointerInput(Unit) {
                            // Each gesture is handed to boardLiteGestures with the State wrappers,
                            // not their values, so every gesture reads the newest handlers.
                            awaitEachGesture {
                                boardLiteGestures(clickSlop, zoomAtState, lastTapPos, lastTapMs, doubleTapState, hitTestState)
                            }
                        }
                        .semantics {
                            // Describes the face, mirror state and visible pad count for
                            // accessibility services.
                            contentDescription = "板图 · ${sideLabel(sideFilter.value)} · " +
                                (if (isMirrored.value) "镜像" else "正视") + " · ${visiblePads.size} 焊盘"
                        },
                ) {
                    val s = scale.floatValue
                    val o = offset.value
                    val mirrored = isMirrored.value
                    // Uses the draw scope's size with the same formula hit testing applies to
                    // canvasSize, so taps and pixels agree.
                    val k = boardBaseScale(size, worldW, worldH) * s
                    fun pt(x: Float, y: Float) = boardToScreen(x, y, size, s, o, worldW, worldH, minX, minY, mirrored)
                    // The pad margin keeps circles that straddle an edge drawn instead of culled.
                    fun onScreen(a: Offset, pad: Float) =
                        a.x >= -pad && a.y >= -pad && a.x <= size.width + pad && a.y <= size.height + pad
                    // doc.outline holds document x, so each endpoint is shifted by docOriginX
                    // before pt, which expects display coordinates.
                    for (seg in doc.outline) {
                        if (!visibleOn(seg.side, sideFilter.value)) continue
                        drawLine(Color(0xFF78909C), pt(seg.x1 - docOriginX, seg.y1), pt(seg.x2 - docOriginX, seg.y2), strokeWidth = 1.5f)
                    }
                    // Larger parts first, so smaller ones stay visible on top of them.
                    val partRects = doc.parts.filter { visibleOn(it.side, sideFilter.value) }.map { p ->
                        val a = pt(p.minX - docOriginX, p.minY)
                        // Mirroring flips x and the screen flips y, so either corner may land
                        // anywhere; min and max restore a proper top-left and bottom-right.
                        val b = pt(p.maxX - docOriginX, p.maxY)
                        Triple(p, Offset(min(a.x, b.x), min(a.y, b.y)), Offset(max(a.x, b.x), max(a.y, b.y)))
                    }.sortedWith(BoardSurfaceComparator())
                    for ((p, topLeft, bottomRight) in partRects) {
                        // Rectangles lying entirely off the canvas are skipped.
                        if (bottomRight.x < 0f || bottomRight.y < 0f || topLeft.x > size.width || topLeft.y > size.height) continue
                        // Colour priority: the selected part is red, parts on the highlighted net
                        // are cyan, bottom-face parts are brown and the rest are slate.
                        val color = when {
                            selected != null && p.ref.equals(selected.ref, ignoreCase = true) -> Color(0xFFFF5252)
                            p.ref in highlightRefs -> Color(0xFF4DD0E1)
                            p.side == BoardLiteSide.Bottom -> Color(0xFF8D6E63)
                            else -> Color(0xFF546E7A)
                        }
                        drawRect(color, topLeft, Size(bottomRight.x - topLeft.x, bottomRight.y - topLeft.y), style = Stroke(1.2f))
                        // A designator is drawn only when the rectangle is wider than two text
                        // heights.
                        if (bottomRight.x - topLeft.x > labelPaint.textSize * 2f) {
                            // Drawn through the native canvas with the Android Paint. The baseline
                            // sits one text height below the rectangle's top.
                            drawIntoCanvas { it.nativeCanvas.drawText(p.ref, topLeft.x + 2f, topLeft.y + labelPaint.textSize, labelPaint) }
                        }
                    }
                    for (pad in visiblePads) {
                        val c = pt(pad.x, pad.y)
                        // Pads never shrink below 1.5 px, so they stay visible when zoomed out.
                        val r = (pad.radius * k).coerceAtLeast(1.5f)
                        if (!onScreen(c, r)) continue
                        // On-net pads turn yellow whatever their face.
                        val onNet = net != null && pad.net.trim().equals(net, ignoreCase = true)
                        val color = when {
                            onNet -> Color(0xFFFFEB3B)
                            pad.side == BoardLiteSide.Bottom -> Color(0xFFBCAAA4)
                            else -> Color(0xFFB0BEC5)
                        }
                        drawCircle(color, r, c)
                    }
                    // The selection ring is drawn last so it sits above every pad. In the shown
                    // callers selectedPad holds display coordinates, so its x goes to pt
                    // unshifted.
                    if (selected != null && visibleOn(selected.side, sideFilter.value)) {
                        drawCircle(Color(0xFFFF1744), (selected.radius * k).coerceAtLeast(1.5f) + 3f, pt(selected.x, selected.y), style = Stroke(2.5f))
                    }
                }
                // The panel opens in landscape, when a button forced it, or whenever a pad or net
                // is selected.
                if (landscapeLayout || rightPanelForced.value || selected != null || net != null) {
                    Column(Modifier.width(150.dp).fillMaxHeight().background(Color(0xFF121212))) {
                        Row(Modifier.fillMaxWidth()) {
                            for (tab in BoardRightTab.entries) {
                                Text(
                                    when (tab) {
                                        BoardRightTab.Pins -> "引脚"
                                        BoardRightTab.Nets -> "网络"
                                        BoardRightTab.Timing -> "时序"
                                    },
                                    color = if (tab == rightTab.value) Color(0xFFFFEB3B) else Color(0xFFB0BEC5),
                                    fontSize = 12.sp,
                                    textAlign = TextAlign.Center,
                                    maxLines = 1,
                                    modifier = Modifier.weight(1f).clickable { rightTab.value = tab }.padding(vertical = 6.dp),
                                )
                            }
                        }
                        when (rightTab.value) {
                            BoardRightTab.Pins -> {
                                // The count is the number of pin entries for the selected part,
                                // after duplicates were collapsed.
                                BoardPanelHeader(if (selected == null) "点选焊盘查看引脚" else "${selected.ref} · ${pinItems.size} 脚")
                                LazyColumn(Modifier.weight(1f).padding(horizontal = 4.dp)) {
                                    val row = PinNetItemContent(
                                        pinItems, selectedPad, highlightedNet, padsByRefAll, docOriginX, keyboardController,
                                        focusManager, boardSearch, searchVisible, sideFilter, scale, maxScale, worldW, worldH,
                                        canvasSize, minX, minY, isMirrored, offset,
                                    )
                                    items(pinItems.size, key = PinNetKeyAt(PinNetLabel, pinItems), contentType = PinNetContentTypeAt(PinNetNullContentType, pinItems)) {
                                        row(this, it)
                                    }
                                }
                            }
                            BoardRightTab.Nets -> {
                                BoardPanelHeader(if (net == null) "未选网络" else "$net · ${netPads.size} 脚")
                                OutlinedTextField(
                                    value = signalQuery.value,
                                    onValueChange = { signalQuery.value = it },
                                    label = { Text("筛选引脚", fontSize = 11.sp) },
                                    singleLine = true,
                                    modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
                                )
                                // The filter matches "ref.pin" anywhere, ignoring case; "U1"
                                // matches both U1.3 and U10.3.
                                val q = signalQuery.value.trim()
                                val shown = netPads.filter { q.isEmpty() || "${it.ref}.${it.pinName}".contains(q, ignoreCase = true) }
                                LazyColumn(Modifier.weight(1f).padding(horizontal = 4.dp)) {
                                    val row = PinListItemContent(
                                        shown, docOriginX, keyboardController, focusManager, selectedPad, highlightedNet,
                                        boardSearch, searchVisible, sideFilter, scale, maxScale, worldW, worldH, canvasSize,
                                        minX, minY, isMirrored, offset,
                                    )
                                    items(shown.size, key = PinListKeyAt(PinListLabel, shown), contentType = PinListContentTypeAt(PinListNullContentType, shown)) {
                                        row(this, it)
                                    }
                                }
                            }
                            BoardRightTab.Timing -> {
                                Row {
                                    // Step through the loaded timing points.
                                    BoardToolButton("上一点") { timingPrev() }
                                    BoardToolButton("下一点") { timingNext() }
                                }
                                // A null status is shown as empty text.
                                BoardTimingPanel(
                                    boardFileId = file.id,
                                    container = container,
                                    items = timingItems.value,
                                    status = timingStatus.value.orEmpty(),
                                    busy = timingBusy.value,
                                    selectedIndex = selectedTimingIndex.intValue,
                                    onLoad = loadTimingAction,
                                    onPickIndex = { index ->
                                        pickTimingIndex(
                                            doc, timingItems, selectedTimingIndex, rightTab, rightPanelForced, boardNetNames,
                                            highlightedNet, scale, docOriginX, selectedPad, sideFilter, maxScale, worldW, worldH,
                                            canvasSize, minX, minY, isMirrored, offset, keyboardController, focusManager,
                                            boardSearch, searchVisible, index,
                                        )
                                    },
                                    modifier = Modifier.weight(1f),
                                )
                            }
                        }
                    }
                }
            }
            // Shows "ref.pin" (with "?" for a blank pin name) and the net, joined by " · ". With
            // nothing selected it shows a usage hint, or a parse notice when the document has no
            // geometry.
            Text(
                listOfNotNull(selected?.let { "${it.ref}.${it.pinName.ifBlank { "?" }}" }, net?.let { "网络：$it" })
                    .joinToString(" · ")
                    .ifEmpty { if (doc.hasGeometry) "单击焊盘选中 · 双指缩放 · 双击放大" else "未解析到板图数据" },
                color = Color(0xFFB0BEC5),
                fontSize = 12.sp,
                maxLines = 1,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
            )
        }
        // The sheet is placed inside the BoxWithConstraints after the Column, so it draws over the
        // whole viewer.
        if (showRepairCases.value) {
            val repairHide = BoardLiteRepairHide(showRepairCases)
            BoardRepairCasesSheet(file.id, file.originalFileName, container, onDismiss = { repairHide() })
        }
    }
}

/**
 * Shared by the side toolbar button and the canvas accessibility text.
 */
private fun sideLabel(side: BoardLiteSide): String = when (side) {
    BoardLiteSide.Both -> "双面"
    BoardLiteSide.Top -> "A面"
    BoardLiteSide.Bottom -> "B面"
}

@Composable
private fun BoardToolButton(label: String, onClick: () -> Unit) {
    // Horizontal padding is narrowed to 8 dp so many buttons fit in one toolbar row.
    TextButton(onClick = onClick, contentPadding = PaddingValues(horizontal = 8.dp)) {
        Text(label, fontSize = 12.sp, color = Color(0xFF90CAF9))
    }
}

@Composable
private fun BoardPanelHeader(text: String) {
    // Kept to one line so long net names do not push the panel list down.
    Text(text, color = Color.White, fontSize = 12.sp, maxLines = 1, modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp))
}

/**
 * Parts whose designator and nets whose name contain [query] (ignoring case), exact matches and
 * shorter names first; each hit carries the first pad of its part or net.
 */
private fun boardSearchHits(
    doc: BoardLiteDoc,
    boardNetNames: List<String>,
    padsByRefAll: Map<String, List<BoardLitePad>>,
    query: String,
): List<BoardLiteCanvasSearchHit> {
    val q = query.trim()
    // A blank query gives no hits, so the counter and list stay hidden.
    if (q.isEmpty()) return emptyList()
    // false sorts before true, so exact matches come first, then shorter names, then plain string
    // order. For the query "r1" this gives R1, then R10 and R11, then R100.
    val order = compareBy<String>({ !it.equals(q, ignoreCase = true) }, { it.length }, { it })
    // Designators come from the pads, are distinct by exact spelling, and are filtered by the same
    // rule as highlightRefs; at most 200 are kept.
    val parts = doc.pads.map { it.ref }.distinct().filter(BoardLiteCanvasHighlightRefsFilter)
        .filter { it.contains(q, ignoreCase = true) }.sortedWith(order).take(200)
        .map { BoardLiteCanvasSearchHit(BoardHitKindPart, it, padsByRefAll[it.lowercase()]?.firstOrNull()) }
    // Nets are capped separately at 200, so a query yields at most 400 hits.
    val nets = boardNetNames.filter { it.contains(q, ignoreCase = true) }.sortedWith(order).take(200)
        .map { n -> BoardLiteCanvasSearchHit(BoardHitKindNet, n, doc.pads.firstOrNull { it.net.trim().equals(n, ignoreCase = true) }) }
    // Part hits always precede net hits, so index 0 is a part whenever one matched.
    return parts + nets
}
