package cn.fennoren.jxkz.client.ui.preview

import android.graphics.Bitmap
import android.util.Log
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.fennoren.jxkz.client.data.AppContainer
import cn.fennoren.jxkz.client.ui.preview.pdf.PdfPageSize
import cn.fennoren.jxkz.client.ui.preview.pdf.PdfTextExtractResult
import cn.fennoren.jxkz.client.ui.preview.pdf.PdfTextExtractor
import cn.fennoren.jxkz.client.ui.preview.pdf.PdfTextSearchHit
import cn.fennoren.jxkz.client.ui.preview.pdf.PdfTextToken

import kotlin.math.roundToInt

import kotlinx.coroutines.launch

private const val LOG_TAG = "PdfPagesScroller"

/**
 * The PDF's pages in a vertical list, with a search over the extracted text, its hits, the
 * selection a tap or long press makes, and the jump to the open board with the selected text.
 */
@Composable
internal fun PdfPagesScroller(
    container: AppContainer,
    file: PreviewFileRef,
    pages: List<Bitmap>,
    text: PdfTextExtractResult?,
    active: Boolean,
) {
    val tokens = text?.tokens.orEmpty()
    val pageSizes = text?.pageSizes.orEmpty()
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val keyboardController = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    val selected = remember { mutableStateOf(emptyList<PdfTextToken>()) }
    val searchQuery = remember { mutableStateOf("") }
    val searchVisible = remember { mutableStateOf(false) }
    val searchMsg = remember { mutableStateOf("") }
    val searchHitIndex = remember { mutableIntStateOf(-1) }
    val searchHits = remember { mutableStateOf(emptyList<PdfTextSearchHit>()) }
    val locatedSeq = remember { mutableLongStateOf(0L) }
    // Stepping to a hit marks its tokens as the selection and scrolls the list to its page; an
    // index outside the hits does nothing.
    val goToHit: (Int) -> Unit = { i ->
        searchHits.value.getOrNull(i)?.let { hit ->
            searchHitIndex.intValue = i
            selected.value = hit.tokens
            scope.launch { listState.animateScrollToItem(hit.pageIndex) }
        }
    }
    LaunchedEffect(tokens, searchQuery.value) {
        val q = searchQuery.value
        val hits = PdfHitsFinder(tokens, q).findHits()
        // The locate jump below sets these same hits and steps to the first; equal hits keep it.
        if (hits != searchHits.value) {
            searchHits.value = hits
            searchHitIndex.intValue = -1
        }
        searchMsg.value = if (q.isBlank()) "" else if (hits.isEmpty()) "无匹配" else "${hits.size} 处匹配"
        Log.i(LOG_TAG, "search \"${q.take(40)}\": ${hits.take(5).joinToString(transform = SearchHitSummary)}")
    }
    // Arriving from the board with a locate query jumps to its first hit, once per locateSeq.
    LaunchedEffect(file.locateSeq, tokens, active) {
        val q = file.locateQuery?.trim().orEmpty()
        if (!active || q.isEmpty() || tokens.isEmpty() || locatedSeq.longValue == file.locateSeq) return@LaunchedEffect
        locatedSeq.longValue = file.locateSeq
        searchQuery.value = q
        searchVisible.value = true
        searchHits.value = PdfHitsFinder(tokens, q).findHits()
        goToHit(0)
    }
    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { searchVisible.value = !searchVisible.value }) { Text("搜索", color = Color.White) }
            TextButton(onClick = { jumpToBoard(container, file, selected.value, searchMsg) }) {
                Text("跳到板书", color = Color.White)
            }
            Text(searchMsg.value, color = Color(0xFFFFEB3B), fontSize = 12.sp)
        }
        if (searchVisible.value) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = searchQuery.value,
                    onValueChange = { searchQuery.value = it },
                    label = { Text("搜索 PDF 文字") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { goToHit(0) }),
                    modifier = Modifier.weight(1f),
                )
                TextButton(onClick = { goToHit(searchHitIndex.intValue - 1) }) { Text("上一个", color = Color.White) }
                TextButton(onClick = { goToHit(searchHitIndex.intValue + 1) }) { Text("下一个", color = Color.White) }
            }
            val hits = searchHits.value
            LazyColumn(Modifier.fillMaxWidth().heightIn(max = 160.dp)) {
                items(hits.size, IndexedItemKey(PdfSearchHitItemKey, hits), IndexedItemContentType(hits)) { i ->
                    PdfSearchHitItem(hits, searchHitIndex.intValue, goToHit).invoke(this, i)
                }
            }
        }
        val pageItem = PdfPagesItemContent(
            pages, tokens, pageSizes, selected, keyboardController, focusManager,
            searchQuery, searchVisible, searchMsg, searchHitIndex, searchHits,
        )
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), listState) {
            items(pages.size, PdfPagesScrollerItemKey({ i, _ -> "page-$i" }, pages), PdfPagesItemContentType(pages)) { i ->
                pageItem(this, i)
            }
        }
    }
}

/**
 * Opens the session's other board tab, else the board opened last, with the selection's text as
 * the query; pickSearchQuery narrows a long selection to one searchable word.
 */
private fun jumpToBoard(
    container: AppContainer,
    file: PreviewFileRef,
    selected: List<PdfTextToken>,
    searchMsg: MutableState<String>,
) {
    val query = PdfTextExtractor.pickSearchQuery(selected.joinToString(" ", transform = JumpToBoardLabel))
    val target = container.oppositeInSession(file.id, false) ?: container.lastBoardPreview
    Log.i(LOG_TAG, "jump to board ${target?.id} with \"$query\"")
    if (target == null) {
        searchMsg.value = "没有打开的板书"
        return
    }
    container.openCrossJump(target, query, file.id)
}

/** One gesture on a page: a tap selects a word, a long press a line (handleTapAndLongPress). */
internal fun pdfPageGestureBlock(
    index: Int, tokens: List<PdfTextToken>, pageSizes: List<PdfPageSize>, page: Bitmap,
    selected: MutableState<List<PdfTextToken>>, keyboardController: SoftwareKeyboardController?,
    focusManager: FocusManager, searchQuery: MutableState<String>,
    searchVisible: MutableState<Boolean>, searchMsg: MutableState<String>,
): suspend AwaitPointerEventScope.() -> Unit = {
    handleTapAndLongPress(
        index, tokens, pageSizes, page, selected, keyboardController, focusManager, searchQuery, searchVisible, searchMsg,
    )
}

/**
 * Puts the selection's text, narrowed by pickSearchQuery, into the open search and closes the
 * keyboard; an empty selection changes nothing.
 */
internal fun fillSearchFromSelection(
    keyboardController: SoftwareKeyboardController?,
    focusManager: FocusManager,
    searchQuery: MutableState<String>,
    searchVisible: MutableState<Boolean>,
    searchMsg: MutableState<String>,
    selection: List<PdfTextToken>,
) {
    if (selection.isEmpty()) return
    searchQuery.value = PdfTextExtractor.pickSearchQuery(PdfTextExtractor.joinedText(selection))
    searchVisible.value = true
    searchMsg.value = ""
    keyboardController?.hide()
    focusManager.clearFocus()
}

/**
 * Page coordinates start at the top left like the screen's, so each axis only scales from the
 * page size to the measured page box.
 */
internal fun pdfPagesMapX(sz: PdfPageSize, pageBoxW: MutableFloatState, x: Float): Float =
    x * pageBoxW.floatValue / sz.width.coerceAtLeast(1f)

internal fun pdfPagesMapY(sz: PdfPageSize, pageBoxH: MutableFloatState, y: Float): Float =
    y * pageBoxH.floatValue / sz.height.coerceAtLeast(1f)

/** The inverse of pdfPagesMapX and pdfPagesMapY: a point in the page box back to page coordinates. */
internal fun pdfPagesScrollerUnmap(
    sz: PdfPageSize, pageBoxW: MutableFloatState, pageBoxH: MutableFloatState, at: Offset,
): Pair<Float, Float> =
    at.x * sz.width / pageBoxW.floatValue.coerceAtLeast(1f) to at.y * sz.height / pageBoxH.floatValue.coerceAtLeast(1f)

/**
 * A selection handle's touch box at (cx, cy): half a handle left and a quarter up, as
 * PdfHandleDragAction expects. Each drag event builds the action with the handle's place now, since
 * the handle moves with the selection.
 */
@Composable
internal fun pdfPagesHandleHotspot(
    handleSizePx: Float, density: Density, index: Int,
    pageBoxW: MutableFloatState, pageBoxH: MutableFloatState, selectedRef: State<List<PdfTextToken>>,
    keyboardController: SoftwareKeyboardController?, focusManager: FocusManager,
    searchQuery: MutableState<String>, searchVisible: MutableState<Boolean>, searchMsg: MutableState<String>,
    tokens: List<PdfTextToken>, sz: PdfPageSize, selected: MutableState<List<PdfTextToken>>,
    cx: Float, cy: Float, movingStart: Boolean,
) {
    val at = rememberUpdatedState(Offset(cx, cy))
    Box(
        Modifier
            .offset { IntOffset((cx - handleSizePx / 2).roundToInt(), (cy - handleSizePx / 4).roundToInt()) }
            .size(with(density) { handleSizePx.toDp() })
            .pointerInput(index, movingStart, tokens, sz) {
                detectDragGestures(
                    onDragEnd = PdfHandleDragEndAction(
                        selectedRef, movingStart, keyboardController, focusManager, searchQuery, searchVisible, searchMsg,
                    ),
                ) { change, amount ->
                    PdfHandleDragAction(
                        at.value.x, handleSizePx, at.value.y, tokens, index, selectedRef, movingStart, sz,
                        pageBoxW, pageBoxH, selected,
                    )(change, amount)
                }
            },
    )
}
