/*
 * Click handler for a note-tree row that opens that row's note. invoke passes the node's id,
 * together with the page's shared scope, container and state holders, to meNotesPageOpenNote.
 */
package cn.fennoren.jxkz.client.ui.me

import androidx.compose.runtime.MutableState
import cn.fennoren.jxkz.client.data.AppContainer
import cn.fennoren.jxkz.client.data.UserNoteDto
import cn.fennoren.jxkz.client.data.UserNoteTreeNodeDto
import kotlinx.coroutines.CoroutineScope

internal class MeNotesPageOpenNoteAction(
	private val node: UserNoteTreeNodeDto,
	private val scope: CoroutineScope,
	private val container: AppContainer,
	private val busy: MutableState<Boolean>,
	private val status: MutableState<String>,
	private val current: MutableState<UserNoteDto?>,
	private val draftTitle: MutableState<String>,
	private val draftBody: MutableState<String>,
	private val mode: MutableState<NotesMode>,
) : @JvmSuppressWildcards () -> Unit {
	override fun invoke() {
		// If the node has no id, meNotesPageOpenNote is not called and invoke does nothing.
		node.id?.let { id ->
			meNotesPageOpenNote(scope, container, busy, status, current, draftTitle, draftBody, mode, id)
		}
	}
}
