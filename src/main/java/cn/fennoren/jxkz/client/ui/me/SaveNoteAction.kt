/*
 * Saves the draft note as a click callback. It first checks the trimmed title, then launches a
 * coroutine that converts the plain-text body to HTML. With no current note it creates one and
 * reloads the note list through meNotesPageReload; otherwise it saves the open note along with its
 * version. On success the returned note replaces the current note and both drafts, and the screen
 * switches to view mode.
 */
package cn.fennoren.jxkz.client.ui.me

import androidx.compose.runtime.MutableState
import cn.fennoren.jxkz.client.data.AppContainer
import cn.fennoren.jxkz.client.data.CreateUserNoteRequest
import cn.fennoren.jxkz.client.data.NoteHtmlCodec
import cn.fennoren.jxkz.client.data.SaveUserNoteRequest
import cn.fennoren.jxkz.client.data.UserNoteDto
import cn.fennoren.jxkz.client.data.UserNoteTreeNodeDto
import cn.fennoren.jxkz.client.ui.common.NetworkFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SaveNoteAction(
    private val scope: CoroutineScope,
    private val draftTitle: MutableState<String>,
    private val status: MutableState<String>,
    private val container: AppContainer,
    private val busy: MutableState<Boolean>,
    private val draftBody: MutableState<String>,
    private val current: MutableState<UserNoteDto?>,
    private val mode: MutableState<NotesMode>,
    private val nodes: MutableState<List<UserNoteTreeNodeDto>>,
) : () -> Unit {
    override fun invoke() {
        // The title is trimmed before the empty check and before sending, so a whitespace-only
        // title such as "  " is rejected.
        val title = draftTitle.value.trim()
        if (title.isEmpty()) {
            status.value = "请填写标题"
            return
        }
        scope.launch {
            busy.value = true
            try {
                val html = NoteHtmlCodec.plainToHtml(draftBody.value)
                // A null current note means the draft has never been saved, so this branch creates
                // a note rather than updating one.
                if (current.value == null) {
                    val request = CreateUserNoteRequest(
                        title = title,
                        initialContentHtml = html
                    )
                    val response = container.api().createUserNote(
                        request
                    )
                    if (response.success && response.data != null) {
                        current.value = response.data
                        draftTitle.value = response.data.title ?: ""
                        draftBody.value = NoteHtmlCodec.htmlToPlain(response.data.contentHtml)
                        mode.value = NotesMode.View
                        status.value = "已创建并保存"
                        // Passes the status text just set along to the list reload.
                        meNotesPageReload(scope, container, busy, status, nodes, status.value)
                    } else {
                        status.value = response.message ?: "创建失败"
                    }
                } else {
                    val id = current.value!!.id
                    // A current note without an id sends nothing and leaves status unchanged.
                    if (id != null) {
                        val request = SaveUserNoteRequest(
                            title = title,
                            contentHtml = html,
                            expectedVersion = current.value!!.version
                        )
                        val response = container.api().saveUserNote(
                            id,
                            request
                        )
                        if (response.success && response.data != null) {
                            current.value = response.data
                            draftTitle.value = response.data.title ?: ""
                            draftBody.value = NoteHtmlCodec.htmlToPlain(response.data.contentHtml)
                            mode.value = NotesMode.View
                            status.value = "已保存 V${response.data.version}"
                        } else {
                            status.value = response.message ?: "保存失败"
                        }
                    }
                }
            } catch (
                e: Exception
            ) {
                status.value = NetworkFormatter.apiErrorMessage(e)
            } finally {
                // Runs after success, failure or an exception, so busy is cleared on every path.
                busy.value = false
            }
        }
    }
}
