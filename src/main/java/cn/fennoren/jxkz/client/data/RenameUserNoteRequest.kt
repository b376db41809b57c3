/*
 * Carries the required new title used to rename a user note.
 */
package cn.fennoren.jxkz.client.data

data class RenameUserNoteRequest(
    val newTitle: String,
)
