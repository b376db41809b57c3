/*
 * Request to save a note's title and HTML content, with the version number the caller expects.
 */
package cn.fennoren.jxkz.client.data

data class SaveUserNoteRequest(
    val title: String,
    val contentHtml: String,
    val expectedVersion: Int
)
