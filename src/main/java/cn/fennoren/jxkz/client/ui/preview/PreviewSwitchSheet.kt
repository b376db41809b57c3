/*
 * Shows a modal bottom sheet for moving between open preview documents. It lists the tabs from
 * container.previewSession, marks the active one, and wires each row to a PreviewActivateTabAction
 * and the bottom button to a PreviewOpenNewAction. Both actions get the same onDismiss and session
 * state as the sheet, so the sheet itself does not close or switch anything. A debug log entry
 * with the tab count is written once when the sheet appears.
 */
package cn.fennoren.jxkz.client.ui.preview

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cn.fennoren.jxkz.client.data.AppContainer
import cn.fennoren.jxkz.client.ui.board.boardToolsDebugLog

/** 文档切换：列出已打开的标签（点一行切换过去），或去目录另开一个文件。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun PreviewSwitchSheet(container: AppContainer, onDismiss: () -> Unit) {
    // collectAsState makes the sheet recompose whenever the session flow emits, so the count and
    // the current marker follow tab changes while the sheet is open.
    val sessionState = container.previewSession.collectAsState()
    // The Unit key means the effect runs once per entry into composition. The logged tab count is
    // the one at opening, not any later value.
    LaunchedEffect(Unit) {
        boardToolsDebugLog(
            "H_DOCS_SWITCH", "PreviewSwitchSheet.show", "open",
            mapOf("tabs" to sessionState.value.tabs.size),
            "docs-switch-833",
        )
    }
    // onDismiss is only handed to the sheet here; it closes when the caller stops composing this
    // function.
    ModalBottomSheet(onDismissRequest = onDismiss) {
        // The column has no scrolling, so a long tab list is laid out in full inside the sheet.
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
            // The heading count comes from the same list the rows iterate, so the two always
            // agree.
            Text("已打开的文档（${sessionState.value.tabs.size}）", style = MaterialTheme.typography.titleMedium)
            // Example: an original name "docs/a\b.pdf" becomes "b.pdf". A name ending in a
            // separator leaves a blank title and falls back to the first 8 characters of the id.
            sessionState.value.tabs.forEach { tab ->
                // The same title as the tab strip: the name after the last '/' or '\'.
                val title = (tab.originalFileName ?: tab.id)
                    .substringAfterLast('/')
                    .substringAfterLast('\\')
                    .ifBlank { tab.id.take(8) }
                // Tabs are matched by id. When no tab is active, no row gets the marker or the
                // primary colour.
                val current = tab.id == sessionState.value.active?.id
                // The whole row is clickable, and the vertical padding after clickable enlarges
                // the touch area.
                Text(
                    if (current) "$title（当前）" else title,
                    color = if (current) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(onClick = PreviewActivateTabAction(container, tab, title, onDismiss, sessionState))
                        .padding(vertical = 10.dp),
                )
            }
            // The button sits below all tab rows.
            TextButton(onClick = PreviewOpenNewAction(container, onDismiss, sessionState)) {
                Text("打开其它文件")
            }
        }
    }
}
