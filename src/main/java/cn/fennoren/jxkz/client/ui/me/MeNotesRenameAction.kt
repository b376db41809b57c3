/*
 * Sets the text first and then the open flag, both of which the rename dialog reads.
 */
package cn.fennoren.jxkz.client.ui.me

import androidx.compose.runtime.MutableState

import cn.fennoren.jxkz.client.data.UserNoteDto

/** Opens the rename dialog prefilled with the note title. */
internal class MeNotesRenameAction(
    private val note: UserNoteDto?,
    private val renameText: MutableState<String>,
    private val renameOpen: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        // A null note or a null title gives an empty string, so the dialog still opens with a
        // blank field.
        renameText.value = note?.title.orEmpty()
        renameOpen.value = true
    }
}
