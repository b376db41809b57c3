/*
 * Renames a note on the server, as a suspending callback given a coroutine scope. On success it
 * closes the rename dialog, hands the note id and the shared state to meNotesPageOpenNote, and
 * reports success in status. A failed response or a thrown exception writes a message to status
 * instead.
 */
package cn.fennoren.jxkz.client.ui.me

import androidx.compose.runtime.MutableState
import cn.fennoren.jxkz.client.data.AppContainer
import cn.fennoren.jxkz.client.data.RenameUserNoteRequest
import cn.fennoren.jxkz.client.data.UserNoteDto
import cn.fennoren.jxkz.client.ui.common.NetworkFormatter
import kotlinx.coroutines.CoroutineScope

internal class RenameNoteAction(
    private val container: AppContainer,
    private val id: String,
    private val name: String,
    private val busy: MutableState<Boolean>,
    private val renameOpen: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val status: MutableState<String>,
    private val current: MutableState<UserNoteDto?>,
    private val draftTitle: MutableState<String>,
    private val draftBody: MutableState<String>,
    private val mode: MutableState<NotesMode>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The receiver is ignored; follow-up work uses the captured scope.
     */
    override suspend fun invoke(receiver: CoroutineScope) {
        busy.value = true
        try {
            val request = RenameUserNoteRequest(name)
            val response = container.api().renameUserNote(id, request)
            if (response.success) {
                renameOpen.value = false
                meNotesPageOpenNote(scope, container, busy, status, current, draftTitle, draftBody, mode, id)
                status.value = "已重命名"
            } else {
                status.value = response.message ?: "重命名失败"
            }
        } catch (e: Exception) {
            status.value = NetworkFormatter.apiErrorMessage(e)
        } finally {
            // Clears busy on every path, including exceptions.
            busy.value = false
        }
    }
}
