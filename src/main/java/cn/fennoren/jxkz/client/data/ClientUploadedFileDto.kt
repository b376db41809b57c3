/*
 * Carries one uploaded file's details for the client. Every property has a default, so an instance
 * can be built with no arguments and absent values read as null, zero or false.
 */
package cn.fennoren.jxkz.client.data

import com.google.gson.annotations.SerializedName

data class ClientUploadedFileDto(
    val id: String? = null,
    val originalFileName: String? = null,
    val fileKind: Int = 0,
    val fileSize: Long = 0L,
    val uploadedAtUtc: String? = null,
    val reviewStatus: Int = 0,
    val deviceCategory: String? = null,
    val brandName: String? = null,
    val resourceType: String? = null,
    @SerializedName("isDownloadAllowed") val isDownloadAllowed: Boolean = false,
    val indexStatus: Int = 0,
    val componentCount: Int? = null,
    val pinCount: Int? = null,
    val viaCount: Int? = null,
    val netCount: Int? = null,
    val graphicCount: Int? = null,
    val indexMessage: String? = null,
    val uploadTargetCode: String? = null
)
