/*
 * Represents a node in a note tree whose children nest recursively; size and version stay nullable
 * here.
 */
package cn.fennoren.jxkz.client.data

data class UserNoteTreeNodeDto(
    val id: String? = null,
    val title: String? = null,
    val type: String? = null,
    val parentFolderId: String? = null,
    val createdAtUtc: String? = null,
    val updatedAtUtc: String? = null,
    val sizeBytes: Long? = null,
    val version: Int? = null,
    val children: List<UserNoteTreeNodeDto>? = null,
) {
    /**
     * Compares type ignoring case; a null type makes both this flag and isNote false.
     */
    val isFolder: Boolean
        get() = type.equals("Folder", ignoreCase = true)
    val isNote: Boolean
        get() = type.equals("Note", ignoreCase = true)
}
