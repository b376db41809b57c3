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

private class SaveNoteAction(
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
        // The trimmed title is what gets sent, and a blank one is rejected before the coroutine
        // starts, so busy is never set.
        val title = getDraftTitle(draftTitle).trim()
        if (title.isEmpty()) {
            setStatus(status, "请填写标题")
            return
        }
        scope.launch {
            setBusy(busy, true)
            try {
                val html = NoteHtmlCodec.plainToHtml(getDraftBody(draftBody))
                // No current note means create a new one; otherwise save over the existing note.
                if (getCurrent(current) == null) {
                    val api = container.api()
                    val request = CreateUserNoteRequest(
                        title = title,
                        contentHtml = html
                    )
                    val response = api.createUserNote(
                        request
                    )
                    // A success flag with null data still counts as failure.
                    if (response.success && response.data != null) {
                        setCurrent(current, response.data)
                        // Drafts are replaced with the server's returned values, so they show what
                        // was actually stored.
                        setDraftTitle(draftTitle, response.data.title ?: "")
                        setDraftBody(
                            draftBody,
                            NoteHtmlCodec.htmlToPlain(response.data.contentHtml)
                        )
                        setMode(mode, NotesMode.View)
                        setStatus(status, "已创建并保存")
                        reload(scope, container, busy, status, nodes, getStatus(status))
                    } else {
                        setStatus(status, response.message ?: "创建失败")
                    }
                } else {
                    val id = getCurrent(current)!!.id
                    // If the current note has no id, nothing is sent and the status is left
                    // unchanged; busy is still cleared in finally.
                    if (id != null) {
                        val api = container.api()
                        val request = SaveUserNoteRequest(
                            title = title,
                            contentHtml = html,
                            version = getCurrent(current)!!.version
                        )
                        val response = api.saveUserNote(
                            id,
                            request
                        )
                        if (response.success && response.data != null) {
                            setCurrent(current, response.data)
                            setDraftTitle(draftTitle, response.data.title ?: "")
                            setDraftBody(
                                draftBody,
                                NoteHtmlCodec.htmlToPlain(response.data.contentHtml)
                            )
                            setMode(mode, NotesMode.View)
                            setStatus(status, "已保存 V${response.data.version}")
                        } else {
                            setStatus(status, response.message ?: "保存失败")
                        }
                    }
                }
            } catch (
                e: Exception
            ) {
                // Any exception becomes a status message. Busy is reset in finally on every path.
                setStatus(status, NetworkFormatter.apiErrorMessage(e))
            } finally {
                setBusy(busy, false)
            }
        }
    }
}
