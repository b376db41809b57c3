/*
 * Request body for a new note, with an optional parent folder and optional starting HTML.
 */
package cn.fennoren.jxkz.client.data

data class CreateUserNoteRequest(
    val title: String,
    val parentFolderId: String? = null,
    val initialContentHtml: String? = null,
)
