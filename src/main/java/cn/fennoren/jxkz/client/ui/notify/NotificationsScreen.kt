package cn.fennoren.jxkz.client.ui.notify

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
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
import cn.fennoren.jxkz.client.data.MarkNotificationsReadRequest
import cn.fennoren.jxkz.client.data.NotificationDto
import cn.fennoren.jxkz.client.ui.common.NetworkFormatter
import kotlinx.coroutines.launch

/**
 * 通知：未读通知列表，可逐条或全部标为已读；标记后底栏角标随之刷新。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NotificationsScreen(container: AppContainer) {
    var status by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var unread by remember { mutableStateOf<List<NotificationDto>>(emptyList()) }
    val scope = rememberCoroutineScope()

    fun load() {
        scope.launch {
            busy = true
            try {
                val r = container.api().unreadNotifications()
                unread = if (r.success) r.data.orEmpty() else emptyList()
                status = if (!r.success) r.message ?: "加载失败" else if (unread.isEmpty()) "暂无未读通知。" else "未读 ${unread.size} 条。"
            } catch (e: Exception) {
                status = NetworkFormatter.apiErrorMessage(e)
            } finally {
                busy = false
            }
        }
    }

    fun markRead(request: MarkNotificationsReadRequest) {
        scope.launch {
            busy = true
            try {
                val r = container.api().markRead(request)
                if (r.success) load() else status = r.message ?: "操作失败"
            } catch (e: Exception) {
                status = NetworkFormatter.apiErrorMessage(e)
            } finally {
                busy = false
                container.unreadNotifyPoller.refreshNow()
            }
        }
    }

    LaunchedEffect(Unit) {
        load()
    }

    Column(Modifier.fillMaxSize()) {
        TopAppBar(title = { Text("通知") })
        Column(
            Modifier
                .fillMaxSize()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = { load() }, enabled = !busy) { Text("刷新") }
                TextButton(
                    onClick = { markRead(MarkNotificationsReadRequest(markAll = true)) },
                    enabled = !busy && unread.isNotEmpty(),
                ) { Text("全部已读") }
            }
            Text(status, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                items(unread, key = { it.id }) { item ->
                    Column {
                        Text(item.title.orEmpty(), style = MaterialTheme.typography.titleSmall)
                        Text(item.body.orEmpty(), style = MaterialTheme.typography.bodyMedium)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text(NetworkFormatter.utcToLocal(item.createdAtUtc), style = MaterialTheme.typography.bodySmall)
                            TextButton(
                                onClick = { markRead(MarkNotificationsReadRequest(ids = listOf(item.id))) },
                                enabled = !busy,
                            ) { Text("标为已读") }
                        }
                    }
                }
            }
        }
    }
}
