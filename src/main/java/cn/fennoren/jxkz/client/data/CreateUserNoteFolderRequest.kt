/*
 * Request body for a new note folder, which can name an optional parent folder.
 */
package cn.fennoren.jxkz.client.data

data class CreateUserNoteFolderRequest(
    val title: String,
    val parentFolderId: String? = null,
)
