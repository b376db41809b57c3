/*
 * Provides board-level tools: a bottom sheet that loads and lists the repair cases for one board
 * file, a dark timing-notes panel, and a suspend loader for the board's recommended probe list.
 * The sheet owns its own loading, error, items and total state and fills it from a LaunchedEffect.
 * The panel holds no state; the caller passes in the items, status text, busy flag and selection,
 * and gets back load and pick callbacks. The loader turns any failure into a failed Result. All
 * three report progress through boardToolsDebugLog, which writes each event both to logcat and to
 * AgentDebugLog.
 */
package cn.fennoren.jxkz.client.ui.board

import android.util.Log
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.fennoren.jxkz.client.data.AppContainer
import cn.fennoren.jxkz.client.data.BoardFileRecommendedProbeListDto
import cn.fennoren.jxkz.client.data.ProbeListItemDto
import cn.fennoren.jxkz.client.data.RepairCaseDto
import cn.fennoren.jxkz.client.debug.AgentDebugLog
import cn.fennoren.jxkz.client.ui.common.NetworkFormatter
import kotlinx.coroutines.CancellationException

private const val LOG_TAG = "JXKZ_BOARD_TOOLS"

internal fun boardToolsDebugLog(
    hypothesisId: String,
    location: String,
    message: String,
    data: Map<String, Any?> = emptyMap(),
    runId: String = "board-tools",
) {
    // Fields are joined with pipes and the map is printed with its toString, for example
    // "board-tools|H1|BoardRepairCasesSheet.load|start|{boardFileId=abc}".
    Log.i(LOG_TAG, "$runId|$hypothesisId|$location|$message|$data")
    AgentDebugLog.log(
        hypothesisId = hypothesisId,
        location = location,
        message = message,
        data = data,
        runId = runId,
    )
}

/**
 * Codes 0 to 2 have fixed labels. Any other code keeps its number in the label, so status 5 gives
 * "状态5".
 */
internal fun statusLabel(status: Int): String = when (status) {
    0 -> "待审"
    1 -> "已通过"
    2 -> "已驳回"
    else -> "状态$status"
}

/** 关联维修案例列表（按板卡） */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BoardRepairCasesSheet(
    boardFileId: String,
    boardFileName: String?,
    container: AppContainer,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf("") }
    // The State object is kept as its own value because RepairCasesItemsBlock receives the state
    // itself. The delegated `items` below lets the load code assign to the same state.
    val itemsState = remember { mutableStateOf<List<RepairCaseDto>>(emptyList()) }
    var items by itemsState
    var total by remember { mutableStateOf(0) }
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Keyed on boardFileId, so a new id cancels the running load and starts again. Loading and
    // error are reset first, but total is not reset.
    LaunchedEffect(boardFileId) {
        loading = true
        error = ""
        boardToolsDebugLog("H1", "BoardRepairCasesSheet.load", "start", mapOf("boardFileId" to boardFileId))
        try {
            val env = container.api().repairCasesByBoard(boardFileId)
            val data = env.data
            boardToolsDebugLog(
                hypothesisId = "H1",
                location = "BoardRepairCasesSheet.load",
                message = "done",
                data = mapOf(
                    "success" to env.success,
                    "total" to (data?.totalCount ?: -1),
                    "items" to (data?.items?.size ?: 0),
                    "apiMsg" to (env.message ?: ""),
                ),
            )
            // On an unsuccessful envelope the list is cleared and total keeps its old value. The
            // header hides total anyway, because the error text takes precedence over the count.
            if (!env.success) {
                error = env.message ?: "加载维修案例失败"
                items = emptyList()
            } else {
                items = data?.items ?: emptyList()
                // When the server sends no totalCount, the count falls back to the list size. For
                // example, 3 items with a null totalCount show "共 3 条".
                total = data?.totalCount ?: items.size
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown, so a key change or leaving composition ends the coroutine
            // instead of being shown as a load error. The finally block still clears loading.
            throw e
        } catch (t: Throwable) {
            // Any other throwable becomes a readable message, and the finally block clears loading
            // on every path.
            error = NetworkFormatter.apiErrorMessage(t)
            boardToolsDebugLog("H1", "BoardRepairCasesSheet.load", "fail", mapOf("err" to (t.message ?: "")))
        } finally {
            loading = false
        }
    }

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp)
                .heightIn(max = 480.dp),
        ) {
            Text(
                "维修案例" + (boardFileName?.takeIf { it.isNotBlank() }?.let { " · $it" } ?: ""),
                style = MaterialTheme.typography.titleMedium,
            )
            // The header shows one of three texts in a fixed order: loading wins, then a non-blank
            // error, then the count. The colour switches to the error colour whenever error is
            // non-blank, even while loading.
            Text(
                when {
                    loading -> "加载中…"
                    error.isNotBlank() -> error
                    else -> "共 $total 条（点标题打开链接）"
                },
                color = if (error.isNotBlank()) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(8.dp))
            LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp), content = RepairCasesItemsBlock(itemsState, context))
            TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End)) { BoardRepairCasesCloseLabel() }
        }
    }
}

/** 板卡「时序笔记」面板 */
@Composable
fun BoardTimingPanel(
    boardFileId: String,
    container: AppContainer,
    items: List<ProbeListItemDto>,
    status: String,
    busy: Boolean,
    selectedIndex: Int,
    onLoad: () -> Unit,
    onPickIndex: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier
            .background(Color(0xFF121212))
            .padding(horizontal = 6.dp, vertical = 4.dp),
    ) {
        Text("时序笔记", color = Color(0xFFB0BEC5), fontSize = 12.sp)
        // Every click is logged, including clicks while busy. The enabled flag and the `!busy`
        // guard both keep onLoad from running during a load.
        Surface(
            onClick = {
                boardToolsDebugLog(
                    hypothesisId = "H3",
                    location = "BoardTimingPanel.载入推荐时序",
                    message = "click",
                    data = mapOf("busy" to busy, "boardFileId" to boardFileId),
                    runId = "btn-fix",
                )
                if (!busy) onLoad()
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(28.dp)
                .padding(top = 4.dp),
            enabled = !busy,
            shape = RoundedCornerShape(14.dp),
            color = Color(0xFF1B2630),
            border = BorderStroke(1.dp, Color(0xFF546E7A)),
        ) {
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                Text(
                    if (busy) "载入中…" else "载入时序",
                    color = Color(0xFF64B5F6),
                    fontSize = 11.sp,
                    maxLines = 1,
                )
            }
        }
        // Status text appears only when it is not blank, and is cut to three lines.
        if (status.isNotBlank()) {
            Text(status, color = Color(0xFFFFCC80), fontSize = 10.sp, maxLines = 3)
        }
        Spacer(Modifier.height(4.dp))
        // The weight gives the list whatever height remains in the column below the button and
        // status.
        LazyColumn(Modifier.weight(1f, fill = true)) {
            // The row renderer is built once per list pass and then called with the item scope and
            // the index. Keys and content types come from helpers that are given the same items
            // list.
            val row = BoardTimingItemContent(items, selectedIndex, onPickIndex)
            items(items.size, key = IndexedItemKey(TimingRowKey(), items), contentType = indexedItemContentType(items)) { row(this, it) }
        }
    }
}

suspend fun loadRecommendedTiming(container: AppContainer, boardFileId: String): Result<BoardFileRecommendedProbeListDto> =
    runCatching {
        boardToolsDebugLog("H2", "loadRecommendedTiming", "start", mapOf("boardFileId" to boardFileId))
        val env = container.api().recommendedProbesByBoard(boardFileId)
        val d = env.data
        boardToolsDebugLog(
            "H2",
            "loadRecommendedTiming",
            "done",
            mapOf("success" to env.success, "count" to (d?.items?.size ?: -1), "apiMsg" to (env.message ?: ""), "title" to (d?.title.orEmpty())),
        )
        // A call counts as failed when success is false or data is null. error() throws
        // IllegalStateException with the server message or a default text, and runCatching returns
        // it as Result.failure.
        if (!env.success || env.data == null) {
            error(env.message ?: "载入时序失败（可能需会员/贡献解锁）")
        }
        // The check above has already thrown when data is null, so this `!!` does not throw here.
        env.data!!
    }
