/*
 * Click handler for a note row's edit button. invoke passes the node's id and the page's shared
 * state holders to meNotesPageOpenNote, the same call the row tap makes.
 */
package cn.fennoren.jxkz.client.ui.me

import androidx.compose.runtime.MutableState
import cn.fennoren.jxkz.client.data.AppContainer
import cn.fennoren.jxkz.client.data.UserNoteDto
import cn.fennoren.jxkz.client.data.UserNoteTreeNodeDto
import kotlinx.coroutines.CoroutineScope

internal class MeNotesPageOpenNoteButtonAction(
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
