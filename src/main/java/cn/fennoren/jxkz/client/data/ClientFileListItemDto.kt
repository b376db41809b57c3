/*
 * Carries one file list entry; every field has a default, so any value left unset stays null, zero
 * or false.
 */
package cn.fennoren.jxkz.client.data

import com.google.gson.annotations.SerializedName

data class ClientFileListItemDto(
    val id: String? = null,
    val originalFileName: String? = null,
    val fileKind: Int = 0,
    val fileSize: Long = 0,
    val uploadedAtUtc: String? = null,
    val deviceCategory: String? = null,
    val brandName: String? = null,
    val resourceType: String? = null,
    @SerializedName("isDownloadAllowed")
    val isDownloadAllowed: Boolean = false,
)
