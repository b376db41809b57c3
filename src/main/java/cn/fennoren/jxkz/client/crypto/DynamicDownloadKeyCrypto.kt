package cn.fennoren.jxkz.client.crypto

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * The per-download file key: HMAC-SHA256 keyed with the derive factor over
 * `(shard1 XOR shard2) || UTF-8(nonce)`, 32 bytes (an AES-256 key). Neither shard alone gives it.
 */
object DynamicDownloadKeyCrypto {
    fun combine(shard1: ByteArray, shard2: ByteArray, deriveFactor: ByteArray, nonce: String): ByteArray {
        require(shard1.isNotEmpty() && shard1.size == shard2.size) { "密钥分片无效" }
        require(deriveFactor.isNotEmpty() && nonce.isNotBlank()) { "密钥派生参数无效" }
        val joined = ByteArray(shard1.size) { (shard1[it].toInt() xor shard2[it].toInt()).toByte() }
        return try {
            val mac = Mac.getInstance("HmacSHA256")
            mac.init(SecretKeySpec(deriveFactor, "HmacSHA256"))
            mac.update(joined)
            mac.doFinal(nonce.toByteArray(Charsets.UTF_8))
        } finally {
            joined.fill(0)
        }
    }
}
