package cn.fennoren.jxkz.client.ui.me

import androidx.compose.runtime.MutableState
import cn.fennoren.jxkz.client.data.NoteHtmlCodec
import cn.fennoren.jxkz.client.data.UserNoteDto

private class CancelEditAction(
    private val current: MutableState<UserNoteDto?>,
    private val mode: MutableState<NotesMode>,
    private val draftTitle: MutableState<String>,
    private val draftBody: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // An unsaved new note returns to the list. Otherwise the drafts reset from the last loaded
        // note, discarding edits.
        if (getCurrent(current) == null) {
            setMode(mode, NotesMode.List)
        } else {
            setDraftTitle(draftTitle, getCurrent(current)!!.title ?: "")
            setDraftBody(
                draftBody,
                NoteHtmlCodec.htmlToPlain(getCurrent(current)!!.contentHtml)
            )
            setMode(mode, NotesMode.View)
        }
    }
}
