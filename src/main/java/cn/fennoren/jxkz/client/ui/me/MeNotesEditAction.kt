package cn.fennoren.jxkz.client.ui.me

import androidx.compose.runtime.MutableState

/** Switches the note view into edit mode. */
internal class MeNotesEditAction(
    private val mode: MutableState<NotesMode>,
    private val status: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        // This only switches the mode; the draft title and body keep their current text.
        mode.value = NotesMode.Edit
        status.value = "编辑中"
    }
}
