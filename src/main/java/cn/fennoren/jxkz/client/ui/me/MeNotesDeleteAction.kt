/*
 * Deletes one note through the API in a coroutine, with busy set for the duration. On success it
 * returns the view to the list mode and clears the selected note. It then calls meNotesPageReload
 * with the same scope, container, busy, status and nodes states and a success message. On a failed
 * response or an exception, only status changes and the view stays where it is.
 */
package cn.fennoren.jxkz.client.ui.me

import androidx.compose.runtime.MutableState

import cn.fennoren.jxkz.client.data.AppContainer
import cn.fennoren.jxkz.client.data.UserNoteDto
import cn.fennoren.jxkz.client.data.UserNoteTreeNodeDto
import cn.fennoren.jxkz.client.ui.common.NetworkFormatter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Deletes the current note, then returns to the list and reloads it. */
internal class MeNotesDeleteAction(
    private val note: UserNoteDto?,
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val busy: MutableState<Boolean>,
    private val mode: MutableState<NotesMode>,
    private val current: MutableState<UserNoteDto?>,
    private val status: MutableState<String>,
    private val nodes: MutableState<List<UserNoteTreeNodeDto>>,
) : Function0<Unit> {
    override fun invoke() {
        // Without a note id nothing is launched and no state is touched.
        val id = note?.id ?: return
        scope.launch {
            busy.value = true
            try {
                val res = container.api().deleteUserNote(id)
                if (res.success) {
                    // Mode and current are reset before the reload is called, so the list view no
                    // longer points at the deleted note.
                    mode.value = NotesMode.List
                    current.value = null
                    meNotesPageReload(
                        scope,
                        container,
                        busy,
                        status,
                        nodes,
                        "已删除（回收站）"
                    )
                } else {
                    // A failed response keeps the current note and mode, so the user stays on the
                    // note and sees the server message or the fallback text.
                    status.value = res.message ?: "删除失败"
                }
            } catch (e: Exception) {
                status.value = NetworkFormatter.apiErrorMessage(e)
            } finally {
                // This runs after meNotesPageReload returns, so busy is set to false here whatever
                // the outcome.
                busy.value = false
            }
        }
    }
}
