/*
 * Covers BoardOpenService and the download-key exchange against the test server. A first open
 * writes the file's exact bytes under a board-open cache path, and a second open of the same id is
 * served from that same file. A key-shard request that carries an attestation the server does not
 * accept must fail with a worded error instead of returning shard 2.
 */
package cn.fennoren.jxkz.client.catalog

import cn.fennoren.jxkz.client.crypto.OfficialHostAttestation
import cn.fennoren.jxkz.client.data.BoardOpenService
import cn.fennoren.jxkz.client.data.DownloadKeyShard2Request
import cn.fennoren.jxkz.client.testing.AppTest
import cn.fennoren.jxkz.client.ui.common.NetworkFormatter
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class DownloadTest : AppTest() {
    @Test
    fun openingAFileCachesItsExactBytesThenHitsTheCache() = runBlocking {
        signIn()
        val service = BoardOpenService(app, container)
        val notes = javaClass.getResourceAsStream("/seed/files/notes.txt")!!.readBytes()
        val first = service.openToCache("bf-1004", "维修说明.txt")
        assertFalse(first.fromCache)
        assertArrayEquals(notes, first.localFile.readBytes())
        assertTrue(first.localFile.path.contains("board-open"))
        val again = service.openToCache("bf-1004", "维修说明.txt")
        assertTrue(again.fromCache)
        assertEquals(first.localFile, again.localFile)

        // bf-1005 comes by its direct URL.
        val text = server.state.seed("catalog")!!.asJsonObject["files"].asJsonArray
            .map { it.asJsonObject }.first { it["id"].asString == "bf-1005" }["text"].asString
        assertArrayEquals(text.toByteArray(), service.openToCache("bf-1005", "A2338-820-02098.txt").localFile.readBytes())
    }

    @Test
    fun aWrongAttestationGetsNoKeyAndAMessage() = runBlocking {
        signIn()
        val api = container.api()
        // A real ticket is taken first, so the only thing wrong in the request is the attestation
        // built next.
        val ticket = api.downloadTicket("bf-1004").data!!
        val dirFp = OfficialHostAttestation.hostDirFingerprint(app.filesDir.absolutePath)
        val forged = OfficialHostAttestation.create(ByteArray(32), ticket.hostChallengeBase64!!, "", container.deviceId, dirFp)
        try {
            api.downloadKeyShard("bf-1004", DownloadKeyShard2Request(ticket.ticket!!, forged, dirFp))
            fail("a forged attestation got key shard 2")
        } catch (e: Exception) {
            assertEquals("主机校验未通过，拒绝下发密钥", NetworkFormatter.apiErrorMessage(e))
        }
    }
}
