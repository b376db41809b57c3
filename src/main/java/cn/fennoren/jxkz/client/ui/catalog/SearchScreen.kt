/*
 * A Compose screen that searches files by keyword through the container's API and lists the
 * matches. Each edit in the text field stores the keyword and calls runSearch, which starts a
 * coroutine. That coroutine writes the results, busy, error and hint state, and the status line
 * and the list below read that state when the screen recomposes. Only the newest search job is
 * kept, in debounceJob.
 */
package cn.fennoren.jxkz.client.ui.catalog

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.fennoren.jxkz.client.data.AppContainer
import cn.fennoren.jxkz.client.data.ClientFileSearchResultDto
import cn.fennoren.jxkz.client.ui.common.NetworkFormatter
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 输入后延迟 350ms 发起搜索，新输入会取消尚未完成的上一次搜索。 */
@Composable
fun SearchScreen(container: AppContainer) {
    var keyword by remember { mutableStateOf("") }
    var results by remember { mutableStateOf<List<ClientFileSearchResultDto>>(emptyList()) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    var hint by remember { mutableStateOf("输入型号 / 网名 / 文件名，最多 100 条") }
    val scope = rememberCoroutineScope()
    // The job is held in remembered state so it survives recomposition, and each runSearch call
    // replaces it with the newly launched job.
    var debounceJob by remember { mutableStateOf<Job?>(null) }

    fun runSearch(q: String) {
        // A job cancelled while still in its delay never sends a request. A blank keyword also
        // waits out the delay before the list is cleared.
        debounceJob?.cancel()
        debounceJob = scope.launch {
            delay(350)
            val t = q.trim()
            // Input such as "  " trims to empty, so the list and hint are reset without calling
            // the API and without showing the spinner.
            if (t.isEmpty()) {
                results = emptyList()
                error = ""
                hint = "输入型号 / 网名 / 文件名，最多 100 条"
                return@launch
            }
            // The spinner turns on only after the delay, so it appears just while a request is in
            // flight.
            busy = true
            error = ""
            try {
                val r = container.api().search(t)
                // On a failed response the list is cleared and the hint is left as it was. The
                // hint stays hidden while error is non-blank.
                if (!r.success) {
                    error = r.message ?: "搜索失败"
                    results = emptyList()
                } else {
                    results = r.data ?: emptyList()
                    // For example, 3 results give "共 3 条（上限 100）".
                    hint = if (results.isEmpty()) "无匹配结果" else "共 ${results.size} 条（上限 100）"
                }
            } catch (e: CancellationException) {
                // CancellationException is itself an Exception, so without this rethrow the catch
                // below would turn a superseded search into an error message.
                throw e
            } catch (e: Exception) {
                error = NetworkFormatter.apiErrorMessage(e)
                results = emptyList()
            } finally {
                // This also runs when the job is cancelled, so a replaced request does not leave
                // the spinner showing.
                busy = false
            }
        }
    }

    Column(modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp, vertical = 8.dp)) {
        OutlinedTextField(
            value = keyword,
            onValueChange = { keyword = it; runSearch(it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("搜索关键字") },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
            singleLine = true,
        )
        Spacer(modifier = Modifier.height(8.dp))
        // The status line shows one thing at a time, in this order: the spinner, then the error,
        // then the hint.
        if (busy) {
            CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally))
        } else if (error.isNotBlank()) {
            Text(error, color = MaterialTheme.colorScheme.error)
        } else {
            Text(hint, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            // Rows are keyed by file id, and by the row's hashCode when it has no file.
            items(results, key = { it.file?.id ?: it.hashCode() }) { row ->
                Column(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                    Text(row.file?.originalFileName.orEmpty(), style = MaterialTheme.typography.titleSmall)
                    // A missing brand is shown as a dash.
                    Text(
                        "${row.file?.brandName ?: "—"} · ${NetworkFormatter.fileSize(row.file?.fileSize ?: 0L)}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // The preview text is shown if present, otherwise the match text, and it is
                    // cut to two lines.
                    Text(row.previewText ?: row.matchText.orEmpty(), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 2)
                }
                HorizontalDivider()
            }
        }
    }
}
