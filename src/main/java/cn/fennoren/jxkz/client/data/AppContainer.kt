/*
 * Holds the app's shared state and network stack: the login session store, the device id, the
 * unread-notification poller, the multi-tab document preview state and a Retrofit API built on one
 * shared OkHttp client. Preview changes go through openPreview, activatePreview, closePreview and
 * closeAllPreviews, and each of them ends in publishSession, so previewSession and pendingPreview
 * always change together. Every HTTP call passes through the identity, auth, signature and logging
 * interceptors in that order. The auth interceptor can end the session, and api() rebuilds its
 * cached client whenever the session's server URL changes.
 */
package cn.fennoren.jxkz.client.data

import android.content.Context

import cn.fennoren.jxkz.client.BuildConfig
import cn.fennoren.jxkz.client.debug.AgentDebugLog
import cn.fennoren.jxkz.client.notify.UnreadNotifyPoller
import cn.fennoren.jxkz.client.ui.board.boardToolsDebugLog
import cn.fennoren.jxkz.client.ui.preview.PreviewFileRef

import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

import okio.Buffer

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class AppContainer(context: Context) {
    companion object {
        /**
         * Upper bound on open preview tabs; openPreview evicts tabs until the list is below this
         * before adding a new one.
         */
        const val MaxPreviewTabs = 6
    }

    private val appContext = context.applicationContext
    val sessionStore = SessionStore(appContext)
    /** 本安装设备 ID */
    val deviceId: String = DeviceIdentity.deviceId(appContext)

    /** Polls for unread message notifications. */
    val unreadNotifyPoller = UnreadNotifyPoller(appContext, this)

    /**
     * Nullable tab key flow, null until something sets it; no method here reads or writes it.
     */
    val pendingTab = MutableStateFlow<String?>(null)

    /**
     * 多文档预览标签页。active 为当前展示（activeId 找不到时取首个）；激活已开标签不调接口。
     */
    data class PreviewSession(
        val tabs: List<PreviewFileRef> = emptyList(),
        val activeId: String? = null,
    ) {
        // Falls back to the first tab when activeId is null or names a closed tab, so a non-empty
        // session always yields a tab and an empty one yields null.
        val active: PreviewFileRef?
            get() = tabs.firstOrNull { it.id == activeId } ?: tabs.firstOrNull()
    }

    /**
     * Replaced as a whole on every change (never mutated in place), so collectors always see a
     * consistent tabs/activeId pair.
     */
    val previewSession = MutableStateFlow(PreviewSession())

    /** 最近一次「开板书」与「开 PDF」；不清空，关闭预览后仍保留 */
    private val lastBoardSlot = AtomicReference<PreviewFileRef?>(null)
    /**
     * AtomicReference lets these slots be written from a UI call and read from getters on other
     * threads without locking.
     */
    private val lastPdfSlot = AtomicReference<PreviewFileRef?>(null)

    val lastBoardPreview: PreviewFileRef? get() = lastBoardSlot.get()
    val lastPdfPreview: PreviewFileRef? get() = lastPdfSlot.get()

    /**
     * A tab counts as PDF when fileKind is 4 or the name's extension is pdf in any case; for
     * example "Notes.PDF" gives "pdf", while a name with no dot gives an empty extension and
     * depends on fileKind alone.
     */
    private fun isPdfRef(file: PreviewFileRef): Boolean {
        val ext = (file.originalFileName ?: "")
            .substringAfterLast('.', "")
            .lowercase(Locale.ROOT)
        return file.fileKind == 4 || ext == "pdf"
    }

    /**
     * Sets the session first and then the mirrored active tab, so pendingPreview follows
     * PreviewSession.active, including its fall back to the first tab.
     */
    private fun publishSession(session: PreviewSession) {
        previewSession.value = session
        pendingPreview.value = session.active
    }

    /** 是否同时存在板书与 PDF 标签 */
    fun sessionHasBothKinds(session: PreviewSession = previewSession.value): Boolean {
        // Each tab is either PDF or board by isPdfRef, so any non-PDF tab counts as board; the
        // loop returns as soon as both are seen, and an empty session returns false.
        var hasPdf = false
        var hasBoard = false
        for (t in session.tabs) {
            if (isPdfRef(t)) hasPdf = true else hasBoard = true
            if (hasPdf && hasBoard) return true
        }
        return false
    }

    /** 找第一个 id 不为 fromId、类型符合 wantPdf 的标签 */
    fun oppositeInSession(fromId: String, wantPdf: Boolean): PreviewFileRef? =
        previewSession.value.tabs.firstOrNull { tab ->
            tab.id != fromId && isPdfRef(tab) == wantPdf
        }

    /** 当前激活的预览标签，由 publishSession 同步 */
    val pendingPreview = MutableStateFlow<PreviewFileRef?>(null)
    /**
     * true = 多标签浏览态；false = 显示当前预览内容。
     */
    val previewBrowseMode = MutableStateFlow(false)
    /** 进入多标签浏览态 */
    fun browseForNewPreview() {
        // Only flips the flag; tabs and the active id are left as they are, so resuming shows the
        // same document.
        previewBrowseMode.value = true
        boardToolsDebugLog(
            hypothesisId = "H_DOCS_SWITCH",
            location = "AppContainer.browseForNewPreview",
            message = "browse",
            data = mapOf("tabs" to previewSession.value.tabs.size),
            runId = "docs-switch-833",
        )
    }

    /**
     * 退出多标签浏览态。
     */
    fun resumePreviewBrowse() {
        // Leaves the session untouched; openPreview also clears this flag when it opens or
        // activates a tab.
        previewBrowseMode.value = false
        val sess = previewSession.value
        boardToolsDebugLog(
            hypothesisId = "H_DOCS_SWITCH",
            location = "AppContainer.resumePreviewBrowse",
            message = "resume",
            data = mapOf("tabs" to sess.tabs.size, "active" to (sess.activeId ?: "")),
            runId = "docs-switch-833",
        )
    }

    /**
     * 打开或激活预览标签；已开标签仅在新引用带定位时更新定位。标签满时先移除非激活标签。
     */
    fun openPreview(file: PreviewFileRef) {
        val session = previewSession.value
        val tabs = session.tabs.toMutableList()
        // Matching is by id only, so reopening a file that is already open reuses its tab instead
        // of adding a duplicate.
        val existing = tabs.indexOfFirst { it.id == file.id }
        if (existing >= 0) {
            val old = tabs[existing]
            // A new locate target counts when it has a non-blank query or a positive seq; both
            // fields are then taken from the new ref together. Example: old tab (query "abc", seq
            // 5) reopened with (null, 0) keeps "abc"/5, but reopened with (null, 9) becomes
            // null/9.
            val locateQuery = if (!file.locateQuery.isNullOrBlank() || file.locateSeq > 0L) {
                file.locateQuery
            } else {
                old.locateQuery
            }
            val locateSeq = if (!file.locateQuery.isNullOrBlank() || file.locateSeq > 0L) {
                file.locateSeq
            } else {
                old.locateSeq
            }
            // Name and kind are only overwritten when the new ref carries them (non-null name,
            // kind above 0), so a sparse ref never blanks known metadata.
            tabs[existing] = old.copy(
                originalFileName = file.originalFileName ?: old.originalFileName,
                fileKind = if (file.fileKind > 0) file.fileKind else old.fileKind,
                locateQuery = locateQuery,
                locateSeq = locateSeq,
            )
        } else {
            // Evicts the first, oldest, tab that is not active. Example: six tabs [A..F] with A
            // active removes B, then the new tab is appended as the seventh slot's replacement;
            // index 0 is used only when every tab shares the active id.
            while (tabs.size >= MaxPreviewTabs) {
                val evictIdx = tabs.indexOfFirst { it.id != session.activeId }
                tabs.removeAt(if (evictIdx >= 0) evictIdx else 0)
            }
            tabs.add(file)
        }
        // The opened file always becomes active, whether it was new or already open.
        val next = PreviewSession(tabs = tabs, activeId = file.id)
        // Opening a tab leaves browse mode so the chosen document is shown directly.
        previewBrowseMode.value = false
        publishSession(next)
        val action = when {
            existing >= 0 -> "activate"
            else -> "open"
        }
        boardToolsDebugLog(
            hypothesisId = "H_MULTI_PREVIEW",
            location = "AppContainer.openPreview",
            message = action,
            data = mapOf(
                "" to file.id.take(16),
                "name" to (file.originalFileName ?: "").take(40),
                "tabs" to tabs.size,
                "active" to file.id.take(16),
                "" to (file.locateQuery ?: "").take(40),
                "bothKinds" to sessionHasBothKinds(next),
            ),
            runId = "docs-switch-833",
        )
    }

    fun activatePreview(id: String) {
        val session = previewSession.value
        // Unknown ids and the already-active id are ignored, so nothing is published and
        // collectors are not woken.
        if (session.tabs.none { it.id == id }) return
        if (session.activeId == id) return
        publishSession(session.copy(activeId = id))
        boardToolsDebugLog(
            hypothesisId = "H_MULTI_PREVIEW",
            location = "AppContainer.activatePreview",
            message = "switch",
            data = mapOf("active" to id.take(16), "tabs" to session.tabs.size),
            runId = "multi-preview-832",
        )
    }

    /**
     * With no argument this closes the current active tab; a null id, such as an empty session's
     * activeId, returns without publishing.
     */
    fun closePreview(id: String? = previewSession.value.activeId) {
        val session = previewSession.value
        val closeId = id ?: return
        val nextTabs = session.tabs.filterNot { it.id == closeId }
        // Closing the active tab moves focus to the last remaining tab (for example [A,B,C] with B
        // active, closing B activates C); closing any other tab keeps the active id, and an id not
        // in the list republishes the same tabs.
        val nextActive = when {
            nextTabs.isEmpty() -> null
            session.activeId == closeId -> nextTabs.last().id
            else -> session.activeId
        }
        publishSession(PreviewSession(tabs = nextTabs, activeId = nextActive))
        boardToolsDebugLog(
            hypothesisId = "H_MULTI_PREVIEW",
            location = "AppContainer.closePreview",
            message = "close",
            data = mapOf(
                "closed" to closeId.take(16),
                "tabs" to nextTabs.size,
                "active" to (nextActive ?: ""),
            ),
            runId = "multi-preview-832",
        )
    }

    /**
     * Resets to an empty session, which also sets pendingPreview to null; the last-board and
     * last-PDF slots are kept.
     */
    fun closeAllPreviews() {
        publishSession(PreviewSession())
        boardToolsDebugLog(
            hypothesisId = "H_MULTI_PREVIEW",
            location = "AppContainer.closeAllPreviews",
            message = "close-all",
            data = mapOf("tabs" to 0),
            runId = "multi-preview-832",
        )
    }

    /** 记录最近打开的 PDF / 板书（不保留定位关键词） */
    fun rememberOpenedPreview(isPdf: Boolean, file: PreviewFileRef) {
        val location = "AppContainer.rememberOpenedPreview"
        // The locate query is dropped so a remembered ref reopens without jumping to an old search
        // hit; locateSeq is kept as it was.
        val ref = file.copy(locateQuery = null)
        val ext = (ref.originalFileName ?: "").substringAfterLast('.', "").lowercase(Locale.ROOT)
        val pdf = isPdfRef(ref)
        // A PDF always replaces the PDF slot; a non-PDF ref updates the board slot only if it has
        // an extension or a positive fileKind, so for example "a" with fileKind 0 changes neither
        // slot.
        if (pdf) lastPdfSlot.set(ref) else if (ext.isNotEmpty() || ref.fileKind > 0) lastBoardSlot.set(ref)
        boardToolsDebugLog(
            hypothesisId = "H_CROSS_JUMP",
            location = location,
            message = if (pdf) "remember pdf" else "remember board",
            data = mapOf(
                "" to ref.id.take(12),
                "name" to (ref.originalFileName ?: "").take(40),
                "kind" to ref.fileKind,
                "" to ext,
                "pdfSlot" to (lastPdfSlot.get()?.originalFileName ?: ""),
                "boardSlot" to (lastBoardSlot.get()?.originalFileName ?: ""),
            ),
            runId = "cross-jump-825",
        )
    }

    /**
     * 打开 target 并带上 query 定位（locateSeq 取当前时间）。
     *
     * @param fromFileId 当前正在阅读的文件 id；目标与之相同则拒绝
     */
    fun openCrossJump(
        target: PreviewFileRef,
        query: String?,
        fromFileId: String? = null,
    ) {
        val location = "AppContainer.openCrossJump"
        // Jumps to the file being read are refused only when a non-blank fromFileId is given; with
        // no fromFileId any target is opened.
        if (!fromFileId.isNullOrBlank() && target.id == fromFileId) {
            boardToolsDebugLog(
                hypothesisId = "H_CROSS_JUMP",
                location = location,
                message = "reject same file",
                data = mapOf(
                    "" to target.id.take(12),
                    "name" to (target.originalFileName ?: ""),
                ),
                runId = "cross-jump-824",
            )
            return
        }
        // Blank or whitespace-only queries become null after trimming.
        val q = query?.trim()?.takeIf { it.isNotEmpty() }
        // The current time is always above zero, so openPreview treats this as a new locate target
        // even when q is null, replacing an open tab's old query and giving it a fresh seq each
        // time.
        val seq = System.currentTimeMillis()
        openPreview(
            target.copy(
                locateQuery = q,
                locateSeq = seq,
            ),
        )
        boardToolsDebugLog(
            hypothesisId = "H_CROSS_JUMP",
            location = location,
            message = "switch",
            data = mapOf(
                "" to target.id.take(12),
                "toName" to (target.originalFileName ?: "").take(40),
                "" to (q ?: "").take(40),
                "seq" to seq,
                "fromId" to (fromFileId ?: "").take(12),
                "pdfSlot" to (lastPdfSlot.get()?.originalFileName ?: ""),
                "boardSlot" to (lastBoardSlot.get()?.originalFileName ?: ""),
                "tabs" to previewSession.value.tabs.size,
            ),
            runId = "cross-jump-840",
        )
    }

    /** Background scope for clearing persisted auth. */
    private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Only the first 8 requests are logged: getAndDecrement returns 8 down to 1 for them, and from
     * the ninth on it returns 0 or less, so nothing more is logged.
     */
    private val identityLogBudget = AtomicInteger(8)

    /**
     * Runs first in the chain; the timestamp header it sets, in whole seconds, is the one the
     * signature interceptor reads back and signs.
     */
    private val identityInterceptor = Interceptor { chain ->
        val ts = (System.currentTimeMillis() / 1000L).toString()
        val clientVer = DeviceIdentity.clientVersion()
        val request = chain.request().newBuilder()
            .header("User-Agent", DeviceIdentity.userAgent())
            .header("X-Client-Version", clientVer)
            .header("X-Client-Platform", DeviceIdentity.platform())
            .header("X-Device-Id", deviceId)
            .header("X-Machine-Name", DeviceIdentity.machineName())
            .header("X-Process-Name", DeviceIdentity.processName(appContext))
            .header("X-OS-Version", DeviceIdentity.osVersion())
            .header(ClientRequestSigner.TimestampHeader, ts)
            .build()
        // Logs happen after the request is built, so the logged path is the one actually sent.
        if (identityLogBudget.getAndDecrement() > 0) {
            AgentDebugLog.log(
                sessionId = "",
                location = "AppContainer.identityInterceptor",
                message = "outbound identity headers",
                data = mapOf(
                    "path" to request.url.encodedPath,
                    "clientVersion" to clientVer,
                    "localVersion" to DeviceIdentity.localVersion(),
                    "versionName" to BuildConfig.VERSION_NAME,
                    "versionCode" to BuildConfig.VERSION_CODE,
                    "platformBlank" to DeviceIdentity.platform().isBlank(),
                    "deviceIdLen" to deviceId.length,
                ),
                hypothesisId = "post-fix",
            )
        }
        // Header() replaces any header of the same name already on the request, so these values
        // win over call-site headers.
        chain.proceed(request)
    }

    /** Adds Bearer token from session store; ends the session on auth rejection. */
    private val authInterceptor = Interceptor { chain ->
        val token = sessionStore.session.value.token
        // A blank token sends the request unchanged, so calls made before login go out without an
        // Authorization header.
        val request = if (token.isNotBlank()) {
            chain.request().newBuilder()
                .header("Authorization", "Bearer $token")
                .build()
        } else {
            chain.request()
        }
        val response = chain.proceed(request)
        // #region agent log
        if (response.code == 403 || response.code == 401) {
            // peekBody reads a copy of up to 2048 bytes, so the caller can still consume the real
            // body; a failed read logs an empty string.
            val peek = runCatching { response.peekBody(2048L).string() }.getOrNull().orEmpty()
            AgentDebugLog.log(
                sessionId = "",
                location = "AppContainer.authInterceptor",
                message = "auth/status reject",
                data = mapOf(
                    "code" to response.code,
                    "path" to request.url.encodedPath,
                    "body" to peek.take(400),
                    "sentVersion" to request.header("X-Client-Version"),
                    "" to peek.contains(""),
                ),
                hypothesisId = "post-fix",
            )
        }
        // #endregion
        if (shouldEndSession(response)) {
            // In-memory session state is cleared on the network thread right away, while the
            // persisted auth is cleared later on the IO scope; the response is still returned to
            // the caller either way.
            sessionStore.onUnauthorized()
            ioScope.launch { sessionStore.clearAuthPersisted() }
        }
        response
    }

    /** Adds X-Request-* headers for client-files / download-center when session has signing key. */
    private val signatureInterceptor = Interceptor { chain ->
        val request = chain.request()
        // The signed string uses the encoded path plus query, so the server must see the same
        // encoding.
        val path = request.url.encodedPath
        val pathWithQuery = if (request.url.encodedQuery.isNullOrBlank()) {
            path
        } else {
            "$path?${request.url.encodedQuery}"
        }
        // Only client-files and download-center calls are signed, matched case-insensitively
        // anywhere in the path or query.
        val needsSign = pathWithQuery.contains("/api/client-files", ignoreCase = true) ||
            pathWithQuery.contains("/api/download-center", ignoreCase = true)
        val key = sessionStore.session.value.requestSigningKey
        // Without a session signing key, or with an empty one, the request passes through
        // unsigned.
        if (!needsSign || key == null || key.isEmpty()) {
            return@Interceptor chain.proceed(request)
        }

        // Reuses the identity interceptor's timestamp so the signed and sent values agree; the
        // local clock is only a fallback.
        val ts = request.header(ClientRequestSigner.TimestampHeader)
            ?: (System.currentTimeMillis() / 1000L).toString()
        // The body is serialized once into memory; a request with no body hashes an empty array.
        val bodyBytes = request.body?.let { body ->
            val buf = Buffer()
            body.writeTo(buf)
            buf.readByteArray()
        } ?: ByteArray(0)
        val bodyHash = ClientRequestSigner.hashBody(bodyBytes)
        val canonical = ClientRequestSigner.canonical(
            method = request.method,
            pathAndQuery = pathWithQuery,
            timestamp = ts,
            deviceId = deviceId,
            bodySha256Hex = bodyHash,
        )
        // Signature and timestamp are set with header(), replacing any earlier copies on the
        // request.
        val signature = ClientRequestSigner.sign(key, canonical)
        val builder = request.newBuilder()
            .header(ClientRequestSigner.TimestampHeader, ts)
            .header(ClientRequestSigner.SignatureHeader, signature)
        // The body is rebuilt from the captured bytes so the bytes sent are the ones that were
        // hashed; when the original has no content type it falls back to application/json.
        if (request.body != null) {
            val contentType = request.body!!.contentType()
            builder.method(request.method, bodyBytes.toRequestBody(contentType ?: "application/json".toMediaType()))
        }
        chain.proceed(builder.build())
    }

    /**
     * Added last, so it would see the final signed request, but level NONE logs nothing.
     */
    private val logging = HttpLoggingInterceptor().apply {
        level = HttpLoggingInterceptor.Level.NONE
    }

    /**
     * One client is shared by api() and apiForUrl(), so every call gets the same interceptors and
     * the same 30 s connect and 60 s read timeouts.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .addInterceptor(identityInterceptor)
        .addInterceptor(authInterceptor)
        .addInterceptor(signatureInterceptor)
        .addInterceptor(logging)
        .build()

    @Volatile
    private var apiCached: ClientApi? = null

    @Volatile
    private var retrofitBase: String = ""

    /** API for current baseUrl (blank → default server). */
    fun api(): ClientApi {
        // The base always ends in exactly one slash, because Retrofit requires a trailing slash; a
        // stored URL ending in "//" is trimmed and given one back, and a blank URL uses the
        // build's default server.
        val base = sessionStore.session.value.serverUrl
            .ifBlank { BuildConfig.DEFAULT_SERVER_URL }
            .trimEnd('/') + "/"
        // Double-checked: the unlocked test skips locking on the common path, and the test inside
        // synchronized stops two threads from both rebuilding after a server change.
        if (apiCached == null || retrofitBase != base) {
            synchronized(this) {
                if (apiCached == null || retrofitBase != base) {
                    // The API is replaced before the base is, so no caller sees the new base with
                    // the old API.
                    apiCached = Retrofit.Builder()
                        .baseUrl(base)
                        .client(client)
                        .addConverterFactory(GsonConverterFactory.create())
                        .build()
                        .create(ClientApi::class.java)
                    retrofitBase = base
                }
            }
        }
        // Non-null here because the branch above always assigns it when it was null.
        return apiCached!!
    }

    /** API pinned to a specific server URL. */
    fun apiForUrl(serverUrl: String): ClientApi {
        // Builds a fresh, uncached API on each call, so it does not touch the cached instance used
        // by api().
        val base = serverUrl.trimEnd('/') + "/"
        return Retrofit.Builder()
            .baseUrl(base)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ClientApi::class.java)
    }

    private fun shouldEndSession(resp: Response): Boolean {
        // 401 always ends the session; any code other than 401 or 403 never does.
        if (resp.code == 401) return true
        if (resp.code != 403) return false
        // For 403 the decision depends on the first 4096 bytes of the body, peeked so the caller
        // can still read it, matched against fixed texts including the other-device-login message;
        // a failed read counts as an empty body.
        val body = runCatching { resp.peekBody(4096L).string() }.getOrNull().orEmpty()
        return body.contains("") ||
            body.contains("其他设备登录") ||
            body.contains("")
    }
}
