/*
 * Starts a browse for a new preview document, logs the tab count first and dismisses the sheet
 * last.
 */
package cn.fennoren.jxkz.client.ui.preview

import androidx.compose.runtime.State
import cn.fennoren.jxkz.client.data.AppContainer
import cn.fennoren.jxkz.client.ui.board.boardToolsDebugLog

internal class PreviewOpenNewAction(
    private val container: AppContainer,
    private val onDismiss: () -> Unit,
    private val sessionState: State<AppContainer.PreviewSession>,
) : () -> Unit {
    override fun invoke() {
        // Logging comes first so the recorded tab count is the one before browsing starts.
        boardToolsDebugLog(
            "H_DOCS_SWITCH", "PreviewSwitchSheet.openNew", "browse",
            mapOf("tabs" to sessionState.value.tabs.size),
            "docs-switch-833",
        )
        container.browseForNewPreview()
        onDismiss()
    }
}
