/*
 * Shows a message board form that sends a trimmed body and contact to the API, and lists the
 * user's own messages below it. Compose state holds the form text, one shared status line, a busy
 * flag and the fetched list. Both loadMine and the submit handler launch on the same remembered
 * scope, raise busy while working and write their result into status. The list is fetched on first
 * composition, after each successful submit, and from the refresh button.
 */
package cn.fennoren.jxkz.client.ui.feedback

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.fennoren.jxkz.client.data.AppContainer
import cn.fennoren.jxkz.client.data.MessageBoardItemDto
import cn.fennoren.jxkz.client.data.SubmitMessageBoardRequest
import cn.fennoren.jxkz.client.ui.common.NetworkFormatter
import kotlinx.coroutines.launch

/**
 * 留言板：正文校验 20–2000 字，并列出本人的留言。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MessageBoardScreen(container: AppContainer) {
    var body by remember { mutableStateOf("") }
    var contact by remember { mutableStateOf("") }
    // Starts as a notice. Each later load or submit replaces it with that call's outcome.
    var status by remember { mutableStateOf("仅收集软件功能性故障与使用问题；仅您与管理员可见。") }
    // One flag serves both operations, so either one disables both buttons while it runs.
    var busy by remember { mutableStateOf(false) }
    var mine by remember { mutableStateOf<List<MessageBoardItemDto>>(emptyList()) }
    val scope = rememberCoroutineScope()

    // Launches instead of suspending, so click handlers and the submit coroutine can both call it.
    // A failed response clears the list, while a thrown exception keeps the previous list.
    fun loadMine() {
        scope.launch {
            busy = true
            try {
                val r = container.api().myMessageBoard()
                if (!r.success) {
                    status = r.message ?: "加载失败"
                    mine = emptyList()
                    // Skips the success status. The finally block still clears busy.
                    return@launch
                }
                mine = r.data?.items ?: emptyList()
                // For example, three returned items give the status "已显示最近 3 条。".
                status = if (mine.isEmpty()) "暂无留言。提交后可在此查看状态。" else "已显示最近 ${mine.size} 条。"
            } catch (e: Exception) {
                status = NetworkFormatter.apiErrorMessage(e)
            } finally {
                busy = false
            }
        }
    }

    // The Unit key runs the load once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        loadMine()
    }

    Column(Modifier.fillMaxSize()) {
        TopAppBar(title = { Text("留言板") })
        Column(
            Modifier
                .fillMaxSize()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                "描述问题（20–2000 字）",
                style = MaterialTheme.typography.bodySmall,
            )
            OutlinedTextField(
                value = body,
                onValueChange = { if (it.length <= 2000) body = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(140.dp),
                placeholder = { Text("正文") },
            )
            OutlinedTextField(
                value = contact,
                onValueChange = { if (it.length <= 64) contact = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("QQ 号或联系方式（必填）") },
                singleLine = true,
            )
            Button(
                onClick = {
                    val t = body.trim()
                    if (t.length < 20) {
                        // The length is checked after trimming. For example, 25 characters with 6
                        // of them surrounding spaces count as 19, so the request is never sent.
                        status = "请至少写 20 字。"
                        return@Button
                    }
                    scope.launch {
                        busy = true
                        try {
                            // A contact that is empty after trimming is sent as null.
                            val r = container.api().submitMessageBoard(
                                SubmitMessageBoardRequest(
                                    body = t,
                                    contact = contact.trim().takeIf { it.isNotEmpty() },
                                ),
                            )
                            if (r.success) {
                                // Only the body is cleared on success. The contact text stays for
                                // the next submit.
                                body = ""
                                status = r.data?.message ?: "✅ 已收到留言，感谢支持！"
                                // The refresh runs in its own coroutine. When it finishes, its
                                // list status overwrites the submit message set just above.
                                loadMine()
                            } else {
                                status = r.message ?: "提交失败"
                            }
                        } catch (e: Exception) {
                            status = NetworkFormatter.apiErrorMessage(e)
                        } finally {
                            busy = false
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
            ) {
                // The label follows the shared busy flag, so it also reads "请稍候…" during a plain
                // list refresh.
                Text(if (busy) "请稍候…" else "提交")
            }
            TextButton(onClick = { loadMine() }, enabled = !busy) { Text("刷新列表") }
            Text(status, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.height(4.dp))
            Text("我的留言", style = MaterialTheme.typography.titleSmall)
            LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each item is keyed by its id, or by its string form when the id is null.
                items(mine, key = { it.id ?: it.toString() }) { item ->
                    Text("#${item.receiptNo ?: item.id} ${NetworkFormatter.utcToLocal(item.submittedAtUtc)}\n[${item.status}] ${item.body}")
                }
            }
        }
    }
}
