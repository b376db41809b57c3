/*
 * Returns a decrypted local copy of a board file, downloading it only when no usable cached copy
 * exists. openToCache runs on the IO dispatcher and works in order: it checks the cache, requests
 * a download ticket, builds the file key through assembleFileKey, fetches the payload through
 * downloadCipher, decrypts it when it looks like an envelope, and writes the result into the
 * cache. The key must be built after the ticket arrives, because the shard request is authorised
 * by ticket fields. The key bytes are zeroed once the open ends. onStatus receives progress text
 * at each stage.
 */
package cn.fennoren.jxkz.client.data

import android.content.Context
import android.util.Base64
import cn.fennoren.jxkz.client.crypto.BoardDeliveryCrypto
import cn.fennoren.jxkz.client.crypto.DynamicDownloadKeyCrypto
import cn.fennoren.jxkz.client.crypto.OfficialHostAttestation
import cn.fennoren.jxkz.client.debug.AgentDebugLog
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Uses the context for its cache and files directories. Uses the container for the api client, the
 * session store and the device id.
 */
class BoardOpenService(
    private val context: Context,
    private val container: AppContainer,
) {
    /**
     * localFile is the cache path. bytes is the cached length on a hit, or the plaintext size
     * after a download. fromCache is true only on the early cache return.
     */
    data class OpenResult(
        val localFile: File,
        val bytes: Long,
        val fromCache: Boolean,
    )

    /**
     * Each failing stage (ticket, key, download, decrypt) logs its exception and rethrows it
     * unchanged, so the caller sees the original error.
     */
    suspend fun openToCache(
        fileId: String,
        originalFileName: String?,
        onStatus: (String) -> Unit = {},
    ): OpenResult = withContext(Dispatchers.IO) {
        val cacheDir = File(context.cacheDir, "board-open").apply { mkdirs() }
        val safeName = (originalFileName ?: fileId).replace(Regex(""), "_")
        // The first eight characters of fileId are prefixed to the name: fileId "a1b2c3d4e5" with
        // name "plan.pdf" gives "a1b2c3d4_plan.pdf". take(8) returns the whole id if it is
        // shorter.
        val cached = File(cacheDir, "${fileId.take(8)}_$safeName")
        // A file of 64 bytes or less is not a hit; it is downloaded again and replaced by the move
        // below.
        if (cached.exists() && cached.length() > 64) {
            onStatus("使用本地缓存")
            // #region agent log
            AgentDebugLog.log("H_cache", "BoardOpenService.openToCache", "cache hit", mapOf("" to fileId, "bytes" to cached.length(), "name" to safeName), "open-board")
            // #endregion
            return@withContext OpenResult(cached, cached.length(), true)
        }

        onStatus("申请下载授权…")
        val api = container.api()
        val ticketResp = try {
            api.downloadTicket(fileId)
        } catch (e: Exception) {
            // #region agent log
            AgentDebugLog.log("H_ticket", "BoardOpenService.openToCache", "ticket exception", mapOf("" to fileId, "err" to "${e.javaClass.simpleName}:${e.message}"), "open-board")
            // #endregion
            throw e
        }
        val ticket = ticketResp.data
        // Requires a successful response that carries data and a non-blank ticket string;
        // otherwise error throws IllegalStateException. Past this check, ticket is known to be
        // non-null.
        if (!ticketResp.success || ticket == null || ticket.ticket.isNullOrBlank()) {
            // #region agent log
            AgentDebugLog.log("H_ticket", "BoardOpenService.openToCache", "ticket rejected", mapOf("" to fileId, "msg" to (ticketResp.message ?: ""), "" to ticketResp.success), "open-board")
            // #endregion
            error(ticketResp.message ?: "获取下载授权失败")
        }
        // #region agent log
        AgentDebugLog.log("H_ticket", "BoardOpenService.openToCache", "ticket ok", mapOf(
            "" to fileId,
            "protocol" to ticket.ticketProtocol,
            "encrypted" to ticket.usesEncryptedDelivery,
            "hasDirect" to !ticket.directDownloadUrl.isNullOrBlank(),
        ), "open-board")
        // #endregion
        if (ticket.ticketProtocol < 2) error("")

        onStatus("")
        // Only tickets with protocol 2 or higher reach here. The key is built before the download,
        // so a refused shard stops the open before any payload is fetched.
        val fileKey = try {
            assembleFileKey(fileId, ticket)
        } catch (e: Exception) {
            // #region agent log
            AgentDebugLog.log("H_shard", "BoardOpenService.assembleFileKey", "shard failed", mapOf("" to fileId, "err" to "${e.javaClass.simpleName}:${e.message}"), "open-board")
            // #endregion
            throw e
        }
        // The finally block zeroes the key whether the download, the decryption or the write
        // fails.
        try {
            onStatus("")
            val cipher = try {
                downloadCipher(api, fileId, ticket)
            } catch (e: Exception) {
                // #region agent log
                AgentDebugLog.log("", "BoardOpenService.downloadCipher", "download failed", mapOf("" to fileId, "err" to "${e.javaClass.simpleName}:${e.message}"), "open-board")
                // #endregion
                throw e
            }
            onStatus("")
            // A payload that does not look like an envelope is written as is, without using the
            // key.
            val looksEnv = BoardDeliveryCrypto.looksLikeEnvelope(cipher)
            val plain = if (looksEnv) {
                try {
                    BoardDeliveryCrypto.decrypt(cipher, fileKey)
                } catch (e: Exception) {
                    // #region agent log
                    AgentDebugLog.log("H_decrypt", "BoardOpenService.decrypt", "decrypt failed", mapOf(
                        "" to fileId,
                        "cipherBytes" to cipher.size,
                        "" to looksEnv,
                        "err" to "${e.javaClass.simpleName}:${e.message}",
                    ), "open-board")
                    // #endregion
                    throw e
                }
            } else {
                cipher
            }
            cached.parentFile?.mkdirs()
            // Written beside the cache and then renamed, so a write cut short never stands as a hit.
            val part = File(cached.path + ".part").apply { writeBytes(plain) }
            // REPLACE_EXISTING overwrites a short or stale cache file. ATOMIC_MOVE makes
            // Files.move throw when the filesystem cannot rename atomically.
            Files.move(part.toPath(), cached.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            // The ack is sent only after the file is in place. runCatching swallows any failure,
            // so a failed ack never fails the open.
            runCatching { api.decryptAck(fileId, DecryptAckRequest(ticket.ticketNonce, integrityOk = true)) }
            // #region agent log
            AgentDebugLog.log("H_open_ok", "BoardOpenService.openToCache", "board opened", mapOf(
                "" to fileId,
                "plainBytes" to plain.size,
                "cipherBytes" to cipher.size,
                "cached" to false,
                "" to looksEnv,
            ), "open-board")
            // #endregion
            OpenResult(cached, plain.size.toLong(), false)
        } finally {
            fileKey.fill(0)
        }
    }

    /**
     * shard1 and the derive factor come from the ticket. shard2 comes from a second call
     * authorised by the ticket plus a host attestation. combine merges all three with the ticket
     * nonce.
     */
    private suspend fun assembleFileKey(fileId: String, ticket: ClientFileDownloadTicketDto): ByteArray {
        val shard1 = Base64.decode(ticket.keyShard1Base64 ?: "", Base64.DEFAULT)
        val deriveFactor = Base64.decode(ticket.keyDeriveFactorBase64 ?: "", Base64.DEFAULT)
        // A session signing key, a host challenge and a nonce are all required; a missing one
        // throws before any network call.
        val signKey = container.sessionStore.session.value.requestSigningKey
            ?: error("")
        val challenge = ticket.hostChallengeBase64 ?: error("")
        val nonce = ticket.ticketNonce ?: error("")
        // The fingerprint of the files directory path goes both into the attestation and into the
        // request as its own field.
        val dirFp = OfficialHostAttestation.hostDirFingerprint(context.filesDir.absolutePath)
        val attestation = OfficialHostAttestation.create(
            signKey,
            challenge,
            "",
            container.deviceId,
            dirFp,
        )
        val shardResp = container.api().downloadKeyShard(
            fileId,
            DownloadKeyShard2Request(
                ticket = ticket.ticket!!,
                hostAttestationBase64 = attestation,
                hostDirFingerprint = dirFp,
            ),
        )
        // Throws when the call fails or shard2 is absent or blank, so the non-null assertions on
        // the next line hold.
        if (!shardResp.success || shardResp.data?.keyShard2Base64.isNullOrBlank()) {
            error(shardResp.message ?: "")
        }
        val shard2 = Base64.decode(shardResp.data!!.keyShard2Base64!!, Base64.DEFAULT)
        // The inputs are zeroed whether combine returns or throws; the returned key is zeroed by
        // openToCache.
        return try {
            DynamicDownloadKeyCrypto.combine(shard1, shard2, deriveFactor, nonce)
        } finally {
            shard1.fill(0)
            shard2.fill(0)
            deriveFactor.fill(0)
        }
    }

    /**
     * The direct URL is used only for encrypted delivery with a non-blank URL. A non-success
     * status or empty body there falls back to the board endpoint, but an exception from the
     * direct call propagates.
     */
    private suspend fun downloadCipher(api: ClientApi, fileId: String, ticket: ClientFileDownloadTicketDto): ByteArray {
        val direct = ticket.directDownloadUrl?.trim().orEmpty()
        if (ticket.usesEncryptedDelivery && direct.isNotBlank()) {
            // A URL starting with "http" in any case is used as is; otherwise it is joined with a
            // slash onto the session server URL.
            val url = if (direct.startsWith("http", ignoreCase = true)) direct else {
                val session = container.sessionStore.session.value
                "${session.serverUrl.trimEnd(*charArrayOf())}/${direct.trimStart(*charArrayOf())}"
            }
            val r = api.downloadAbsolute(url)
            val body = r.body()
            if (r.isSuccessful && body != null) return body.bytes()
        }
        // ticket.ticket is non-blank here, since openToCache checked it before calling.
        val r = api.downloadBoard(fileId, ticket.ticket!!)
        // The thrown message is the HTTP status code.
        if (!r.isSuccessful || r.body() == null) error("${r.code()}")
        return r.body()!!.bytes()
    }
}
