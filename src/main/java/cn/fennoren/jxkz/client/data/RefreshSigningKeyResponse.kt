/*
 * Holds a Base64 signing key, null when the response omits it.
 */
package cn.fennoren.jxkz.client.data

data class RefreshSigningKeyResponse(
    val requestSigningKeyBase64: String? = null,
)
