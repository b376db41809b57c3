/*
 * Describes a download ticket decoded from JSON with Gson: ticket and expiry, direct URL or
 * encrypted-delivery key data, expected length and SHA-256, and a nested cipher pull manifest.
 */
package cn.fennoren.jxkz.client.data

import com.google.gson.annotations.SerializedName

data class ClientFileDownloadTicketDto(
    val ticket: String? = null,
    val expiresAtUtc: String? = null,
    val directDownloadUrl: String? = null,
    val contentLengthBytes: Long? = null,
    val contentSha256: String? = null,
    @SerializedName("usesDirectDownload") val usesDirectDownload: Boolean = false,
    @SerializedName("usesEncryptedDelivery") val usesEncryptedDelivery: Boolean = false,
    val ticketProtocol: Int = 1,
    val keyShard1Base64: String? = null,
    val keyDeriveFactorBase64: String? = null,
    val keyAssembleDeadlineUtc: String? = null,
    val ticketNonce: String? = null,
    val hostChallengeBase64: String? = null,
    val cipherPullManifest: CipherPullManifestDto? = null
)
