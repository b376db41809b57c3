/*
 * Renders the repair cases held in itemsState.value into a lazy list, as one clickable column per
 * case followed by a divider. Each row shows the title and a summary line built from the status,
 * the submitter and the note. Tapping a row opens the case's url through the given context with a
 * view intent. A missing link or a failed launch is reported with a short toast instead.
 */
package cn.fennoren.jxkz.client.ui.board

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import cn.fennoren.jxkz.client.data.RepairCaseDto

internal class RepairCasesItemsBlock(
    private val itemsState: MutableState<List<RepairCaseDto>>,
    private val context: android.content.Context,
) : (LazyListScope) -> Unit {
    override fun invoke(lazyListScope: LazyListScope) {
        // Lazy list keys must be unique within the list: a case without an id is keyed by its
        // position, an Int that no String id can equal.
        lazyListScope.itemsIndexed(
            itemsState.value,
            key = { index: Int, dto: RepairCaseDto ->
                dto.id ?: index
            },
            itemContent = { _: Int, dto: RepairCaseDto ->
                Column(
                    modifier =
                        androidx.compose.ui.Modifier
                            .fillMaxWidth()
                            .clickable(
                                onClick =
                                    onClick@{
                                        // A null url is treated as empty, and surrounding
                                        // whitespace is removed before parsing.
                                        val s =
                                            dto.url?.trim() ?: ""
                                        // A blank url stops here with a toast, so no view intent
                                        // is ever sent with an empty Uri.
                                        if (s.isBlank()) {
                                            android.widget.Toast
                                                .makeText(context, "无有效链接", android.widget.Toast.LENGTH_SHORT)
                                                .show()
                                            return@onClick
                                        }
                                        // startActivity throws when nothing can handle the Uri;
                                        // runCatching turns that, or any other exception, into a
                                        // toast showing its message instead of a crash.
                                        runCatching {
                                            // FLAG_ACTIVITY_NEW_TASK lets the launch work when
                                            // context is not an Activity, for example an
                                            // application context.
                                            context.startActivity(
                                                android.content.Intent(
                                                        android.content.Intent.ACTION_VIEW,
                                                        android.net.Uri.parse(s),
                                                    ).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK),
                                            )
                                        }.onFailure { t ->
                                            android.widget.Toast
                                                .makeText(
                                                    context,
                                                    "无法打开：${t.message}",
                                                    android.widget.Toast.LENGTH_SHORT,
                                                ).show()
                                        }
                                    },
                            ).padding(vertical = 6.dp),
                ) {
                    // A null or blank title falls back to a placeholder.
                    Text(
                        text = dto.title?.takeIf { title -> title.isNotBlank() } ?: "(无标题)",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // Summary line: status, then submitter and a short note when present
                    val sb = StringBuilder()
                    // The status label always comes first, and each optional part below is
                    // appended only when non-blank, with a separator before it.
                    sb.append(statusLabel(dto.status))
                    dto.submitterDisplayName?.takeIf { name -> name.isNotBlank() }?.let { name ->
                        sb.append(" · ").append(name)
                    }
                    // The note is cut to its first 40 characters, so a 100-character note shows
                    // only characters 1 to 40.
                    dto.note?.takeIf { note -> note.isNotBlank() }?.let { note ->
                        sb.append(" · ").append(note.take(40))
                    }
                    val metaLine = sb.toString()
                    // The line is skipped only when the status label is blank and neither the
                    // submitter nor the note was appended.
                    if (metaLine.isNotBlank()) {
                        Text(
                            text = metaLine,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 2,
                        )
                    }
                }
                HorizontalDivider()
            },
        )
    }
}
