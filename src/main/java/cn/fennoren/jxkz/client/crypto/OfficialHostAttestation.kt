package cn.fennoren.jxkz.client.crypto

import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Proof to the server that key shard 2 is asked for by this app, in this install, for this ticket:
 * HMAC-SHA256 with the session's request-signing key over four lines,
 * `challengeB64 \n label \n deviceId \n dirFp`, as standard Base64.
 */
object OfficialHostAttestation {
    /** Lowercase hex SHA-256 of the install's files folder path (without a trailing slash). */
    fun hostDirFingerprint(filesDirPath: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(filesDirPath.trim().trimEnd('/').toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    fun create(signKey: ByteArray, challengeB64: String, label: String, deviceId: String, dirFp: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(signKey, "HmacSHA256"))
        val message = listOf(challengeB64.trim(), label, deviceId.trim(), dirFp.trim()).joinToString("\n")
        return Base64.getEncoder().encodeToString(mac.doFinal(message.toByteArray(Charsets.UTF_8)))
    }
}
