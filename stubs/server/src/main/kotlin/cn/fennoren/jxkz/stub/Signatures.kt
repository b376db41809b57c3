// Stand-in server: the X-Request-Signature check that the real service makes on
// /api/client-files and /api/download-center (HMAC-SHA256 with the session's signing key over
// METHOD, path and query, timestamp, device id and the body's SHA-256, one per line).
package cn.fennoren.jxkz.stub

import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object Signatures {
    fun required(path: String): Boolean =
        path.contains("/api/client-files", ignoreCase = true) || path.contains("/api/download-center", ignoreCase = true)

    fun canonical(method: String, pathAndQuery: String, timestamp: String, deviceId: String, body: ByteArray): String {
        val hash = MessageDigest.getInstance("SHA-256").digest(body).joinToString("") { "%02x".format(it) }
        return listOf(method.uppercase(), pathAndQuery, timestamp.trim(), deviceId.trim(), hash).joinToString("\n")
    }

    fun sign(key: ByteArray, canonical: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key, "HmacSHA256"))
        return Base64.getEncoder().encodeToString(mac.doFinal(canonical.toByteArray(Charsets.UTF_8)))
    }

    fun verify(call: Call) {
        val key = call.session.signingKey
        val pathAndQuery = if (call.rawQuery.isNullOrBlank()) call.path else "${call.path}?${call.rawQuery}"
        val expected = sign(
            key,
            canonical(call.method, pathAndQuery, call.header("X-Request-Timestamp").orEmpty(), call.header("X-Device-Id").orEmpty(), call.bodyBytes),
        )
        if (call.header("X-Request-Signature") != expected) throw ApiError(403, "请求签名校验失败")
    }
}
