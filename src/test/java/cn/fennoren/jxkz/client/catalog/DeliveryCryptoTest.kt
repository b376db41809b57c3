/*
 * Checks the client's download crypto against envelopes sealed by the server-side DeliveryFormat.
 * A key combined from two 32-byte shards, a factor and a nonce must open the envelope. A key for
 * another nonce, a changed byte, a truncated envelope and a short shard must each be refused with
 * a fixed message.
 */
package cn.fennoren.jxkz.client.catalog

import cn.fennoren.jxkz.client.crypto.BoardDeliveryCrypto
import cn.fennoren.jxkz.client.crypto.DynamicDownloadKeyCrypto
import cn.fennoren.jxkz.stub.DeliveryFormat
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DeliveryCryptoTest {
    /**
     * Returns the thrown message so each case can assert its exact wording; a block that does not
     * throw fails the test instead.
     */
    private fun fails(block: () -> Unit): String =
        runCatching(block).exceptionOrNull()?.message ?: throw AssertionError("no failure")

    @Test
    fun envelopeAndKeyRules() {
        val shard1 = ByteArray(32) { it.toByte() }
        val shard2 = ByteArray(32) { (it * 7).toByte() }
        val factor = ByteArray(32) { 3 }
        val key = DynamicDownloadKeyCrypto.combine(shard1, shard2, factor, "nonce-1")
        val plain = "PPBUS_G3H 12.6V".toByteArray()
        // Sealed as the server seals it, with the key the server derives.
        val envelope = DeliveryFormat.envelope(DeliveryFormat.fileKey(shard1, shard2, factor, "nonce-1"), plain)
        assertTrue(BoardDeliveryCrypto.looksLikeEnvelope(envelope))
        assertArrayEquals(plain, BoardDeliveryCrypto.decrypt(envelope, key))

        val otherNonceKey = DynamicDownloadKeyCrypto.combine(shard1, shard2, factor, "nonce-2")
        assertEquals("文件校验失败：密钥不符或数据已损坏", fails { BoardDeliveryCrypto.decrypt(envelope, otherNonceKey) })
        // Changing one byte 20 from the end keeps the envelope's shape, so the refusal must carry
        // the verification message rather than the format one.
        val damaged = envelope.copyOf().also { it[it.size - 20] = (it[it.size - 20] + 1).toByte() }
        assertEquals("文件校验失败：密钥不符或数据已损坏", fails { BoardDeliveryCrypto.decrypt(damaged, key) })
        // Twenty bytes are too few to be taken for an envelope, so both the quick check and
        // decrypt treat it as no envelope at all.
        val short = envelope.copyOf(20)
        assertFalse(BoardDeliveryCrypto.looksLikeEnvelope(short))
        assertEquals("文件不是有效的加密包", fails { BoardDeliveryCrypto.decrypt(short, key) })
        assertFalse(BoardDeliveryCrypto.looksLikeEnvelope("plain text, not an envelope at all".toByteArray()))
        assertEquals("密钥分片无效", fails { DynamicDownloadKeyCrypto.combine(shard1, shard2.copyOf(16), factor, "nonce-1") })
    }
}
