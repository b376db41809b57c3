/*
 * Writes one debug entry through boardToolsDebugLog that records whether cross jump is shown, how
 * many preview tabs are open and whether search is open, with flatTools always true.
 */
package cn.fennoren.jxkz.client.ui.preview

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.fennoren.jxkz.client.data.AppContainer
import cn.fennoren.jxkz.client.ui.board.boardToolsDebugLog

class BoardLiteRailLog(
    private val showCrossJump: Boolean,
    private val previewSession: State<AppContainer.PreviewSession>,
    private val searchVisible: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        boardToolsDebugLog("H_BOARD_SEARCH_DOCK", "BoardLiteCanvas.rail", "rail", mapOf(
        "showCross" to showCrossJump,
        "tabs" to previewSession.value.tabs.size,
        "searchOpen" to searchVisible.value,
        "flatTools" to true,
    ), "keep-alive-834")
    }
}
