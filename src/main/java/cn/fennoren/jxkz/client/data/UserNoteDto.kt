/*
 * Holds one note's metadata and optional HTML body; every field has a default, so missing values
 * become null or zero.
 */
package cn.fennoren.jxkz.client.data

data class UserNoteDto(
    val id: String? = null,
    val title: String? = null,
    val type: String? = null,
    val parentFolderId: String? = null,
    val sizeBytes: Long = 0L,
    val createdAtUtc: String? = null,
    val updatedAtUtc: String? = null,
    val version: Int = 0,
    val contentHtml: String? = null,
)
