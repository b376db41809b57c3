/*
 * Draws one row of the notes tree from the (depth, node) pairs in items: an indented title, then
 * for notes an update line and an edit button, then a divider. The row tap and the button each
 * open the note by id through meNotesPageOpenNote, using the page's shared state holders, and busy
 * disables both.
 */
package cn.fennoren.jxkz.client.ui.me

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.fennoren.jxkz.client.data.AppContainer
import cn.fennoren.jxkz.client.data.UserNoteDto
import cn.fennoren.jxkz.client.data.UserNoteTreeNodeDto
import cn.fennoren.jxkz.client.ui.common.NetworkFormatter
import kotlinx.coroutines.CoroutineScope

/**
 * Every state holder is the page's own, passed on unchanged to the open actions built for each
 * row.
 */
internal class MeNotesPageItemContent(
	private val items: List<Pair<Int, UserNoteTreeNodeDto>>,
	private val busy: MutableState<Boolean>,
	private val scope: CoroutineScope,
	private val container: AppContainer,
	private val status: MutableState<String>,
	private val current: MutableState<UserNoteDto?>,
	private val draftTitle: MutableState<String>,
	private val draftBody: MutableState<String>,
	private val mode: MutableState<NotesMode>,
) {

	@Composable
	operator fun invoke(itemScope: LazyItemScope, i: Int) {
		// items[i] throws if i is outside the list.
		val (depth, node) = items[i]
		Row(
			modifier = Modifier.fillMaxWidth()
				.clickable(
					enabled = node.isNote && !busy.value,
					onClick = MeNotesPageOpenNoteAction(node, scope, container, busy, status, current, draftTitle, draftBody, mode),
				)
				.padding(start = (depth * 14).dp, top = 10.dp, end = 4.dp, bottom = 10.dp),
			horizontalArrangement = Arrangement.SpaceBetween,
			verticalAlignment = Alignment.Top,
		) {
			// The weight gives the text column the leftover width, which keeps the button at the
			// end of the row.
			Column(Modifier.weight(1f)) {
				// Folders get a fixed prefix before the title, and a null title shows as empty
				// text.
				Text(
					if (node.isFolder) {
						"\uD83D\uDCC1 ${node.title.orEmpty()}"
					} else {
						node.title.orEmpty()
					},
					style = MaterialTheme.typography.titleSmall,
				)
				if (node.isNote) {
					// The update time is converted to local time and cut to its first 16
					// characters.
					Text(
						"更新 ${NetworkFormatter.utcToLocal(node.updatedAtUtc).take(16)} · 点开可查看/编辑/分享",
						style = MaterialTheme.typography.labelSmall,
						color = MaterialTheme.colorScheme.onSurfaceVariant,
					)
				}
			}
			if (node.isNote) {
				TextButton(
					onClick = MeNotesPageOpenNoteButtonAction(node, scope, container, busy, status, current, draftTitle, draftBody, mode),
					enabled = !busy.value,
				) {
					Text("编辑")
				}
			}
		}
		MeListDivider()
	}
}
