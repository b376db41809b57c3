/*
 * Shows the records returned by myUploads in a scrolling list. A one-time effect fetches them and
 * writes the list and a status text into Compose state, which the list reads on each
 * recomposition. The status text also acts as the loading flag, so the empty hint appears only
 * once the status no longer starts with the loading prefix. Each row shows review status,
 * category, optional release year, size and local upload time, plus the weight and any revocation
 * reason when present.
 */
package cn.fennoren.jxkz.client.ui.me

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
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
import cn.fennoren.jxkz.client.data.MembershipLabels
import cn.fennoren.jxkz.client.data.MyUploadRecordDto
import cn.fennoren.jxkz.client.ui.common.NetworkFormatter
import kotlinx.coroutines.launch

@Composable
fun MeUploadsPage(container: AppContainer, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    var uploads by remember { mutableStateOf<List<MyUploadRecordDto>>(emptyList()) }
    // The empty-state check below tests for this text's "加载" prefix, so rewording it changes when
    // the empty hint can appear.
    var status by remember { mutableStateOf("加载中…") }

    // Keyed on Unit, so the fetch runs once when the page enters composition and not on later
    // recompositions.
    LaunchedEffect(Unit) {
        scope.launch {
            try {
                val resp = container.api().myUploads()
                if (resp.success) {
                    // A successful response with null data counts as an empty list and yields
                    // "暂无上传记录", not an error.
                    uploads = resp.data ?: emptyList()
                    status = if (uploads.isEmpty()) "暂无上传记录" else "共 ${uploads.size} 条"
                } else {
                    // The fallback "加载失败" also starts with "加载", so a failure without a server
                    // message shows neither the empty hint nor any rows.
                    status = resp.message ?: "加载失败"
                }
            } catch (e: Throwable) {
                // Any thrown error only sets the status text, and uploads keeps its previous
                // value.
                status = NetworkFormatter.apiErrorMessage(e)
            }
        }
    }

    MePageScaffold("我的上传", onBack) {
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item(key = "uploads-header") {
                MeSectionCard {
                    Text("有效上传与贡献记录", style = MaterialTheme.typography.titleSmall)
                    MeStatusLine(status)
                }
            }
            // While still loading, neither the empty hint nor any rows are shown
            if (uploads.isEmpty() && !status.startsWith("加载")) {
                item(key = "uploads-empty") {
                    MeSectionCard {
                        Text("当前没有有效上传记录", style = MaterialTheme.typography.bodyMedium)
                        Text("通过审核后的上传记录会展示在这里。", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                }
            } else {
                // When id is null the key is the file name plus upload time, so records without an
                // id must differ in one of those to keep keys unique.
                items(uploads, key = { it.id ?: "${it.originalFileName}-${it.uploadedAtUtc}" }) { u ->
                    MeSectionCard {
                        Text(u.originalFileName ?: "-", style = MaterialTheme.typography.titleSmall)
                        Spacer(Modifier.height(4.dp))
                        Text(
                            "${MembershipLabels.reviewStatus(u.reviewStatus)} · ${u.deviceCategory ?: "未分类"}${u.productReleaseYear?.let { " · $it" } ?: ""} · ${NetworkFormatter.fileSize(u.fileSize)}",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Text(
                            NetworkFormatter.utcToLocal(u.uploadedAtUtc),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        if (u.contributionCounted) {
                            Spacer(Modifier.height(4.dp))
                            Text(
                                "贡献权重 ${u.currentWeight?.let { String.format("%.2f", it) } ?: "-"}",
                                color = MaterialTheme.colorScheme.primary,
                                style = MaterialTheme.typography.labelLarge,
                            )
                        }
                        // The revocation line is checked separately from contributionCounted, so a
                        // row can show both the weight and the revocation reason.
                        if (!u.contributionRevokeReason.isNullOrBlank()) {
                            Spacer(Modifier.height(4.dp))
                            Text(
                                "已撤销：${u.contributionRevokeReason}",
                                color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
            }
        }
    }
}
