/*
 * Switches the preview to an existing tab: activates it by id, resumes browsing, logs the switch
 * with the tab count, then closes the sheet.
 */
package cn.fennoren.jxkz.client.ui.preview

import androidx.compose.runtime.State
import cn.fennoren.jxkz.client.data.AppContainer
import cn.fennoren.jxkz.client.ui.board.boardToolsDebugLog

internal class PreviewActivateTabAction(
    private val container: AppContainer,
    private val tab: PreviewFileRef,
    private val title: String,
    private val onDismiss: () -> Unit,
    private val sessionState: State<AppContainer.PreviewSession>,
) : () -> Unit {
    override fun invoke() {
        container.activatePreview(tab.id)
        container.resumePreviewBrowse()
        // Id and name are cut to 16 and 40 characters, and the tab count is read from session
        // state at call time.
        boardToolsDebugLog(
            "H_DOCS_SWITCH",
            "PreviewSwitchSheet.activate",
            "switch-tab",
            mapOf(
                "id" to tab.id.take(16),
                "name" to title.take(40),
                "tabs" to sessionState.value.tabs.size,
            ),
            "docs-switch-833",
        )
        onDismiss()
    }
}
