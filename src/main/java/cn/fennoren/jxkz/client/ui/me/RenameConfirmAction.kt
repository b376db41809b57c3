/*
 * Checks a rename request for the currently open note, then launches RenameNoteAction as the
 * coroutine body. It passes along the target id, the trimmed name, and the dialog, status, draft
 * and mode states.
 */
package cn.fennoren.jxkz.client.ui.me

import androidx.compose.runtime.MutableState
import cn.fennoren.jxkz.client.data.AppContainer
import cn.fennoren.jxkz.client.data.UserNoteDto
import kotlinx.coroutines.launch

/**
 * Confirm handler for the rename dialog. It checks the input here, then hands the request to
 * RenameNoteAction on the given scope.
 */
internal class RenameConfirmAction(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val current: MutableState<UserNoteDto?>,
    private val renameText: MutableState<String>,
    private val status: MutableState<String>,
    private val container: AppContainer,
    private val busy: MutableState<Boolean>,
    private val renameOpen: MutableState<Boolean>,
    private val draftTitle: MutableState<String>,
    private val draftBody: MutableState<String>,
    private val mode: MutableState<NotesMode>,
) : () -> Unit {
    override fun invoke() {
        // With no open note, or a note without an id, it returns silently. Only an empty name
        // produces a status message.
        val cur = current.value ?: return
        val id = cur.id ?: return
        val name = renameText.value.trim()
        if (name.isEmpty()) {
            status.value = "名称不能为空"
            return
        }
        // RenameNoteAction is the suspending launch block itself, and it also receives the same
        // scope.
        scope.launch(block = RenameNoteAction(
            container,
            id,
            name,
            busy,
            renameOpen,
            scope,
            status,
            current,
            draftTitle,
            draftBody,
            mode
        ))
    }
}
