/*
 * Acknowledgement body with an optional nonce and duration, where integrityOk defaults to true
 * when the caller omits it.
 */
package cn.fennoren.jxkz.client.data

import com.google.gson.annotations.SerializedName

data class DecryptAckRequest(
    val ticketNonce: String? = null,
    val durationMs: Int? = null,
    @SerializedName("integrityOk") val integrityOk: Boolean = true,
)
