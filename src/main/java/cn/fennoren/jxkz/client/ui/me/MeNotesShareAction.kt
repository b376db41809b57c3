package cn.fennoren.jxkz.client.ui.me

import androidx.compose.runtime.MutableState

import cn.fennoren.jxkz.client.data.UserNoteDto

/** Opens the share dialog prefilled with the title and the start of the body. */
internal class MeNotesShareAction(
    private val note: UserNoteDto?,
    private val shareTitle: MutableState<String>,
    private val draftBody: MutableState<String>,
    private val shareSummary: MutableState<String>,
    private val shareOpen: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        shareTitle.value = note?.title.orEmpty()
        // The summary comes from the unsaved draft body, not the stored note, and keeps at most
        // the first 120 characters.
        shareSummary.value = draftBody.value.take(120)
        shareOpen.value = true
    }
}
