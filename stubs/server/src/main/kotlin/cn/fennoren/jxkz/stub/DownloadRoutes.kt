// Stand-in for the service's file delivery: download tickets (protocol 2), key shard 2 given
// against the host attestation, the file sent as an encrypted envelope (ticketed, or by a direct
// URL for files the seed marks so) and the decrypt acknowledgement. Every ticket has its own
// random shards, factor, nonce, challenge and key. The formats are the app's own
// (cn.fennoren.jxkz.client.crypto: OfficialHostAttestation, DynamicDownloadKeyCrypto,
// BoardDeliveryCrypto), restated here. It is no real delivery service.
package cn.fennoren.jxkz.stub

import java.security.MessageDigest
import java.time.Instant
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

class DownloadTicket(
    val ticket: String, val fileId: String, val session: Session, val challenge: String, val nonce: String,
    val shard2: ByteArray, val key: ByteArray, val directToken: String?, val expiresAt: Instant,
) {
    val shardIssued = AtomicBoolean(false)
    @Volatile var acked = false
}

class DownloadStore {
    val tickets = ConcurrentHashMap<String, DownloadTicket>()

    /** The live ticket [ticket] for [fileId] of the caller; refused otherwise. */
    fun ticket(c: Call, fileId: String, ticket: String?): DownloadTicket =
        tickets[ticket.orEmpty()]?.takeIf { it.fileId == fileId && it.session === c.session && Instant.now() < it.expiresAt }
            ?: throw ApiError(400, "下载授权无效或已过期")
}

object DeliveryFormat {
    /** The app's attestation label (a blank literal in the app as it stands). */
    const val AttestationLabel = ""
    private val magic = byteArrayOf('J'.code.toByte(), 'X'.code.toByte(), 'B'.code.toByte(), 'D'.code.toByte(), 1)

    fun hmac(key: ByteArray, vararg parts: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(key, "HmacSHA256")); parts.forEach(::update); doFinal() }

    fun attestation(signKey: ByteArray, challenge: String, deviceId: String, dirFp: String): ByteArray =
        hmac(signKey, listOf(challenge.trim(), AttestationLabel, deviceId.trim(), dirFp.trim()).joinToString("\n").toByteArray())

    fun fileKey(shard1: ByteArray, shard2: ByteArray, factor: ByteArray, nonce: String): ByteArray =
        hmac(factor, ByteArray(shard1.size) { (shard1[it].toInt() xor shard2[it].toInt()).toByte() }, nonce.toByteArray())

    fun envelope(key: ByteArray, plain: ByteArray): ByteArray {
        val iv = StubState.randomBytes(12)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").run {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
            updateAAD(magic)
            doFinal(plain)
        }
        return magic + iv + cipher
    }
}

fun registerDownloadRoutes(r: Router) {
    fun store(c: Call) = c.state.area("downloads") { DownloadStore() }
    val b64 = Base64.getEncoder()

    fun send(c: Call, t: DownloadTicket): Raw {
        val catalog = catalogStore(c.state)
        val plain = catalog.content(catalog.file(t.fileId)) ?: throw ApiError(404, "文件内容暂不可用")
        return Raw(200, "application/octet-stream", DeliveryFormat.envelope(t.key, plain))
    }

    r.post("api/client-files/{id}/download-ticket") { c ->
        val catalog = catalogStore(c.state)
        val f = catalog.file(c.param("id"))
        val size = catalog.content(f)?.size ?: throw ApiError(404, "文件内容暂不可用：${f.text("originalFileName")}")
        val shard1 = StubState.randomBytes(32)
        val shard2 = StubState.randomBytes(32)
        val factor = StubState.randomBytes(32)
        val nonce = StubState.randomB64(16)
        val now = Instant.now()
        val t = DownloadTicket(
            StubState.randomB64(24), c.param("id"), c.session, b64.encodeToString(StubState.randomBytes(32)), nonce,
            shard2, DeliveryFormat.fileKey(shard1, shard2, factor, nonce),
            StubState.randomB64(24).takeIf { f["directDownload"]?.asBoolean == true }, now.plusSeconds(300),
        )
        store(c).tickets[t.ticket] = t
        mapOf(
            "ticket" to t.ticket, "expiresAtUtc" to t.expiresAt.toString(),
            "directDownloadUrl" to t.directToken?.let { "${c.state.baseUrl}/cdn/board/$it" },
            "contentLengthBytes" to size, "usesDirectDownload" to (t.directToken != null), "usesEncryptedDelivery" to true,
            "ticketProtocol" to 2, "keyShard1Base64" to b64.encodeToString(shard1), "keyDeriveFactorBase64" to b64.encodeToString(factor),
            "keyAssembleDeadlineUtc" to now.plusSeconds(120).toString(), "ticketNonce" to nonce, "hostChallengeBase64" to t.challenge,
        )
    }
    r.post("api/client-files/{id}/download-key-shard") { c ->
        val t = store(c).ticket(c, c.param("id"), c.str("ticket"))
        val expected = DeliveryFormat.attestation(c.session.signingKey, t.challenge, c.header("X-Device-Id").orEmpty(), c.str("hostDirFingerprint").orEmpty())
        val given = runCatching { Base64.getDecoder().decode(c.str("hostAttestationBase64").orEmpty()) }.getOrDefault(ByteArray(0))
        if (!MessageDigest.isEqual(expected, given)) throw ApiError(400, "主机校验未通过，拒绝下发密钥")
        if (!t.shardIssued.compareAndSet(false, true)) throw ApiError(400, "该下载授权的密钥已领取")
        mapOf("keyShard2Base64" to b64.encodeToString(t.shard2), "keyAssembleDeadlineUtc" to t.expiresAt.toString(), "ticketNonce" to t.nonce)
    }
    r.get("api/client-files/{id}/download") { c -> send(c, store(c).ticket(c, c.param("id"), c.query["ticket"])) }
    r.get("cdn/board/{token}") { c ->
        send(c, store(c).tickets.values.firstOrNull { it.directToken == c.param("token") && Instant.now() < it.expiresAt }
            ?: throw ApiError(404, "下载链接无效或已过期"))
    }
    r.post("api/client-files/{id}/decrypt-ack") { c ->
        val t = store(c).tickets.values.firstOrNull { it.nonce == c.str("ticketNonce") && it.fileId == c.param("id") && it.session === c.session }
            ?: throw ApiError(400, "下载授权无效")
        t.acked = true
        mapOf("acknowledged" to true, "integrityOk" to (c.bool("integrityOk") ?: true))
    }
}
