/*
 * Signs requests in three steps: hashBody's hex digest goes into canonical, and canonical's string
 * goes into sign. The caller then sends the timestamp and signature headers.
 */
package cn.fennoren.jxkz.client.data

import android.util.Base64
import java.security.MessageDigest
import java.util.Locale
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * `X-Request-Signature` 请求签名（HMAC-SHA256，Base64）。
 *
 * Canonical（5 段，换行分隔）：
 * METHOD \n pathAndQuery \n timestamp \n deviceId \n bodySha256Hex
 */
internal object ClientRequestSigner {
    const val TimestampHeader = "X-Request-Timestamp"
    const val SignatureHeader = "X-Request-Signature"

    fun hashBody(body: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(body)
        // Each byte becomes two lowercase hex digits, so a SHA-256 digest yields 64 characters.
        return digest.joinToString(separator = "") { b -> "%02x".format(b) }
    }

    fun canonical(
        method: String,
        pathAndQuery: String,
        timestamp: String,
        deviceId: String,
        bodySha256Hex: String,
    ): String {
        // A blank path becomes "/", and "files?q=1" becomes "/files?q=1".
        val pq = pathAndQuery.trim().ifBlank { "/" }.let { if (it.startsWith('/')) it else "/$it" }
        return listOf(
            method.trim().uppercase(Locale.ROOT),
            pq,
            timestamp.trim(),
            deviceId.trim(),
            bodySha256Hex.trim().lowercase(Locale.ROOT),
        ).joinToString("\n")
    }

    fun sign(key: ByteArray, canonical: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key, "HmacSHA256"))
        val sig = mac.doFinal(canonical.toByteArray(Charsets.UTF_8))
        // NO_WRAP keeps the Base64 output on a single line, as a header value needs.
        return Base64.encodeToString(sig, Base64.NO_WRAP)
    }
}
