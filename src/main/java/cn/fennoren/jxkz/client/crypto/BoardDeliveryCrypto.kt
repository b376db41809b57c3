package cn.fennoren.jxkz.client.crypto

import java.security.GeneralSecurityException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The encrypted delivery envelope: `JXBD`, version byte 1, a 12-byte IV, then AES-GCM ciphertext
 * with its 16-byte tag; the five header bytes are the associated data.
 */
object BoardDeliveryCrypto {
    private val Magic = byteArrayOf('J'.code.toByte(), 'X'.code.toByte(), 'B'.code.toByte(), 'D'.code.toByte(), 1)
    private const val IvBytes = 12
    private const val TagBits = 128

    fun looksLikeEnvelope(bytes: ByteArray): Boolean =
        bytes.size >= Magic.size + IvBytes + TagBits / 8 && Magic.indices.all { bytes[it] == Magic[it] }

    /** Throws on input that is no envelope, a wrong key or damaged bytes. */
    fun decrypt(cipher: ByteArray, key: ByteArray): ByteArray {
        require(looksLikeEnvelope(cipher)) { "文件不是有效的加密包" }
        require(key.size == 32) { "文件密钥无效" }
        return try {
            Cipher.getInstance("AES/GCM/NoPadding").run {
                init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TagBits, cipher, Magic.size, IvBytes))
                updateAAD(cipher, 0, Magic.size)
                doFinal(cipher, Magic.size + IvBytes, cipher.size - Magic.size - IvBytes)
            }
        } catch (e: GeneralSecurityException) {
            throw IllegalStateException("文件校验失败：密钥不符或数据已损坏", e)
        }
    }
}
