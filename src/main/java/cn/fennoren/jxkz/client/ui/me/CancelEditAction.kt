/*
 * Discards unsaved edits, returning to the list when no note is open, or else resetting the drafts
 * from the current note and showing it.
 */
package cn.fennoren.jxkz.client.ui.me

import androidx.compose.runtime.MutableState
import cn.fennoren.jxkz.client.data.NoteHtmlCodec
import cn.fennoren.jxkz.client.data.UserNoteDto

internal class CancelEditAction(
    private val current: MutableState<UserNoteDto?>,
    private val mode: MutableState<NotesMode>,
    private val draftTitle: MutableState<String>,
    private val draftBody: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        if (current.value == null) {
            mode.value = NotesMode.List
        } else {
            draftTitle.value = current.value!!.title ?: ""
            // Drafts hold plain text, so the stored HTML is converted back.
            draftBody.value = NoteHtmlCodec.htmlToPlain(current.value!!.contentHtml)
            mode.value = NotesMode.View
        }
    }
}
