/*
 * Decides what the signed-in client shows: the login screen, or a four-tab scaffold with a bottom
 * navigation bar, and file previews drawn on top of it. After sign-in, a client-config request
 * fills in the update info, may show a one-time announcement, and then opens a "version gate".
 * Until that gate opens, the tab area shows only a spinner. Opening the gate starts the second
 * effect, which runs one automatic APK update check per user and server. Preview state comes from
 * `container.previewSession` and `previewBrowseMode` and is changed only through container calls.
 * Those calls are `closePreview`, `activatePreview` and `resumePreviewBrowse`.
 */
package cn.fennoren.jxkz.client.ui.shell

import android.util.Log
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import cn.fennoren.jxkz.client.ClientApplication
import cn.fennoren.jxkz.client.data.AndroidApkUpdater
import cn.fennoren.jxkz.client.data.AppContainer
import cn.fennoren.jxkz.client.data.DeviceIdentity
import cn.fennoren.jxkz.client.data.SessionState
import cn.fennoren.jxkz.client.debug.AgentDebugLog
import cn.fennoren.jxkz.client.ui.auth.LoginAnnouncementDialog
import cn.fennoren.jxkz.client.ui.auth.LoginScreen
import cn.fennoren.jxkz.client.ui.board.boardToolsDebugLog
import cn.fennoren.jxkz.client.ui.catalog.CatalogScreen
import cn.fennoren.jxkz.client.ui.common.NetworkFormatter
import cn.fennoren.jxkz.client.ui.feedback.MessageBoardScreen
import cn.fennoren.jxkz.client.ui.me.MeScreen
import cn.fennoren.jxkz.client.ui.notify.NotificationsScreen
import cn.fennoren.jxkz.client.ui.preview.ClientFilePreview
import cn.fennoren.jxkz.client.ui.preview.PreviewFileRef
import kotlinx.coroutines.CancellationException

/**
 * The preview flows are collected before the login check. Every remembered value below that check
 * exists only while signed in. Signing out removes them from composition, so the next sign-in
 * starts again on tab 0 with fresh flags.
 */
@Composable
fun ClientAppRoot(
    container: AppContainer,
    session: SessionState,
    pendingTab: ClientTab? = null,
    onPendingTabConsumed: () -> Unit = {},
) {
    val previewSession by container.previewSession.collectAsState()
    val previewBrowseMode by container.previewBrowseMode.collectAsState()
    // A preview counts as open whenever the session has an active file, even in browse mode, so
    // Back still closes it then.
    val previewOpen = previewSession.active != null
    if (!session.isLoggedIn) {
        LoginScreen(container)
        return
    }
    // System Back closes the active preview while one is shown.
    BackHandler(enabled = previewOpen) { container.closePreview() }
    // The tab index matches the `when` further down: 0 catalog, 1 message board, 2 notifications,
    // any other value the Me screen.
    val selectedTab = remember { mutableIntStateOf(0) }
    val unread by container.unreadNotifyPoller.unreadCount.collectAsState()
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val context = LocalContext.current

    // Switching tabs drops focus and hides the keyboard first.
    fun switchTab(index: Int) {
        focusManager.clearFocus(force = true)
        keyboardController?.hide()
        selectedTab.intValue = index
    }

    // Keyed on user name and server URL. Signing in as another account or to another server gives
    // a fresh false flag, so the update check can run again. The announcement title, body and
    // visibility state are not keyed.
    val autoUpdateTried = remember(session.userName, session.serverUrl) { mutableStateOf(false) }
    val loginAnnouncementTitle = remember { mutableStateOf("") }
    val loginAnnouncementBody = remember { mutableStateOf("") }
    val showLoginAnnouncement = remember { mutableStateOf(false) }
    val loginAnnouncementTried = remember(session.userName, session.serverUrl) { mutableStateOf(false) }
    // While false, the content area shows a spinner instead of any tab. The config effect sets it
    // to true whether the request succeeds or fails.
    val versionGateReady = remember(session.userName, session.serverUrl) { mutableStateOf(false) }
    // Restarts when the login state, server or user changes. Any running request is cancelled, and
    // the cancellation is rethrown below.
    LaunchedEffect(session.isLoggedIn, session.serverUrl, session.userName) {
        if (!session.isLoggedIn) {
            versionGateReady.value = false
            return@LaunchedEffect
        }
        try {
            // The latest Android version is passed to `DeviceIdentity` here, before the gate
            // opens. The update effect only runs after that point.
            val r = container.api().clientConfig()
            if (r.success && r.data != null) {
                DeviceIdentity.applyAndroidUpdateInfo(r.data.latestAndroidClientVersion)
                // The tried flag is set before the enabled and body checks. So the announcement is
                // considered at most once per user and server, even when it is disabled or empty.
                if (!loginAnnouncementTried.value) {
                    loginAnnouncementTried.value = true
                    if (r.data?.loginAnnouncementEnabled == true) {
                        // A blank title falls back to the built-in heading. A blank body means no
                        // dialog, even when the announcement is enabled.
                        val title = r.data?.loginAnnouncementTitle.orEmpty().ifBlank { "会员开通与使用须知" }
                        val body = r.data?.loginAnnouncementBody.orEmpty()
                        if (body.isNotBlank()) {
                            loginAnnouncementTitle.value = title
                            loginAnnouncementBody.value = body
                            showLoginAnnouncement.value = true
                            AgentDebugLog.log(
                                runId = "login-ux",
                                hypothesisId = "H_login_ux",
                                location = "ClientAppRoot.postLoginAnnouncement",
                                message = "show dialog after login",
                                data = mapOf("titleLen" to title.length, "bodyLen" to body.length, "onLoginForm" to false),
                            )
                        }
                    }
                }
            }
        } catch (e: CancellationException) {
            // Cancellation must propagate, or a restarted effect would fall through and open the
            // gate for a stale session.
            throw e
        } catch (_: Throwable) {
            // A failed config request still opens the version gate below.
        }
        // Runs after both success and failure, so a server without config support cannot hold the
        // user on the spinner.
        versionGateReady.value = true
    }
    // Shown above whatever else this root draws. Dismissing it only hides it; the tried flag keeps
    // it from coming back for this user and server.
    if (showLoginAnnouncement.value) {
        LoginAnnouncementDialog(
            title = loginAnnouncementTitle.value,
            body = loginAnnouncementBody.value,
            onDismiss = { showLoginAnnouncement.value = false },
        )
    }
    // `versionGateReady.value` is a key, so this effect restarts when the gate flips to true. The
    // first run, while the gate is still false, returns at the guard.
    LaunchedEffect(session.isLoggedIn, session.serverUrl, session.userName, versionGateReady.value) {
        if (!session.isLoggedIn || !versionGateReady.value || autoUpdateTried.value) return@LaunchedEffect
        // The flag is set before the network call, so a failed check is not retried for the same
        // user and server. The toast then points the user to the manual check.
        autoUpdateTried.value = true
        try {
            val api = container.api()
            val check = AndroidApkUpdater.check(api)
            Log.i(AndroidApkUpdater.LOG_TAG, "autoCheck hasUpdate=${check.hasUpdate} force=${check.force} msg=${check.message}")
            if (check.hasUpdate) {
                // For example, a forced update to version 2.3 shows the "forced update,
                // downloading" message. A normal update shows the "new version, auto-updating"
                // message instead.
                Toast.makeText(
                    context,
                    if (check.force) "发现强制更新 ${check.remoteVersion}，开始下载…" else "发现新版本 ${check.remoteVersion}，开始自动更新…",
                    Toast.LENGTH_LONG,
                ).show()
                // The download receives the application instance, not the composition's
                // `LocalContext`. The server URL comes from the current session.
                AndroidApkUpdater.downloadAndInstall(
                    context = ClientApplication.instance,
                    api = api,
                    serverBaseUrl = session.serverUrl,
                    result = check,
                    onStatus = AutoDownloadStatusLogger,
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Log.w(AndroidApkUpdater.LOG_TAG, "autoCheck failed: ${e.message}", e)
            // Falls back to a fixed hint when the formatter returns blank text for this error.
            val detail = NetworkFormatter.apiErrorMessage(e).ifBlank { "自动更新失败，可在「我的」里手动检查更新" }
            Toast.makeText(context, "自动更新失败：$detail", Toast.LENGTH_LONG).show()
        }
    }
    // Maps an outside tab request to the same indices as the content `when`: Catalog 0,
    // MessageBoard 1, Notify 2, Me 3. `onPendingTabConsumed` runs only after a switch, so the
    // caller can clear the request. A null or other value does nothing.
    LaunchedEffect(pendingTab) {
        when (pendingTab) {
            ClientTab.Notify -> {
                switchTab(2)
                onPendingTabConsumed()
            }
            ClientTab.Catalog -> {
                switchTab(0)
                onPendingTabConsumed()
            }
            ClientTab.MessageBoard -> {
                switchTab(1)
                onPendingTabConsumed()
            }
            ClientTab.Me -> {
                switchTab(3)
                onPendingTabConsumed()
            }
            else -> {}
        }
    }
    // Both overlays below are siblings of the Scaffold, so they are drawn over the whole screen,
    // bottom bar included.
    Box(modifier = Modifier.fillMaxSize()) {
        Scaffold(
            bottomBar = {
                NavigationBar {
                    // Receives the selected-tab state object itself, so a tap there writes
                    // straight into the index read below.
                    bottomNavigationItems(
                        selectedTab = selectedTab,
                        focusManager = focusManager,
                        keyboardController = keyboardController,
                        unreadNotifyCount = unread,
                    )
                }
            },
        ) { padding ->
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
            ) {
                // The gate check comes first, so a tab chosen early, for example from
                // `pendingTab`, only appears once the config request has finished.
                when {
                    !versionGateReady.value -> {
                        CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                    }
                    selectedTab.intValue == 0 -> CatalogScreen(container)
                    selectedTab.intValue == 1 -> MessageBoardScreen(container)
                    selectedTab.intValue == 2 -> NotificationsScreen(container)
                    else -> MeScreen(container)
                }
            }
        }
        // In browse mode the previews are hidden but their tabs stay open. This pill shows how
        // many remain, for example "(3)" for three files. Tapping it asks the container to show
        // them again.
        if (previewBrowseMode && previewSession.tabs.isNotEmpty()) {
            Row(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 10.dp)
                    .background(Color(0xEE1565C0), RoundedCornerShape(8.dp))
                    .clickable { container.resumePreviewBrowse() }
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "返回已打开（${previewSession.tabs.size}）",
                    color = Color.White,
                    fontSize = 13.sp,
                )
            }
        }
        // The host covers the whole screen only outside browse mode. Entering browse mode removes
        // it from composition, while the tab list stays in the session.
        if (previewSession.active != null && !previewBrowseMode) {
            MultiPreviewHost(
                container = container,
                session = previewSession,
            )
        }
    }
}

/**
 * Composes every open preview tab at once, stacked in one box. Only the active tab is visible and
 * can be touched, and a tab strip is added when more than one file is open.
 */
@Composable
private fun MultiPreviewHost(
    container: AppContainer,
    session: AppContainer.PreviewSession,
) {
    // With no active file nothing is drawn, even if tabs remain.
    val active = session.active ?: return
    // Time of the latest activation request. It is used to measure how long a tab takes to report
    // itself visible.
    val switchReqAtMs = remember { mutableLongStateOf(0L) }
    // Runs whenever the active id changes, including the first composition, and resets the switch
    // timer.
    LaunchedEffect(session.activeId) {
        switchReqAtMs.longValue = System.currentTimeMillis()
        boardToolsDebugLog(
            hypothesisId = "H_SWITCH_KEEP",
            location = "MultiPreviewHost.activeChanged",
            message = "activate",
            data = mapOf(
                "active" to session.activeId.orEmpty().take(16),
                "tabs" to session.tabs.size,
                "keepAlive" to true,
            ),
            runId = "keep-alive-834",
        )
    }
    // The black background hides the tabs behind. The positioning callback logs the host size on
    // each layout pass.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .onGloballyPositioned { coordinates ->
                boardToolsDebugLog(
                    hypothesisId = "H_MULTI_PREVIEW",
                    location = "ClientAppRoot.MultiPreviewHost",
                    message = "host",
                    data = mapOf(
                        "boxW" to coordinates.size.width,
                        "boxH" to coordinates.size.height,
                        "fileId" to active.id.take(16),
                        "tabs" to session.tabs.size,
                        "active" to session.activeId.orEmpty().take(16),
                        "keepAlive" to true,
                    ),
                    runId = "keep-alive-834",
                )
            },
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                // `key(ref.id)` ties each preview's composition to its file id, not its position.
                // Opening, closing or switching tabs therefore does not reset or swap the other
                // viewers' state.
                session.tabs.forEach { ref ->
                    key(ref.id) {
                        val isActive = ref.id == session.activeId
                        // Restarts only when this tab's active flag changes. For example, a
                        // request at 1000 ms and a visible report at 1040 ms logs 40 ms. The clamp
                        // keeps a clock step backwards from giving a negative value.
                        LaunchedEffect(isActive) {
                            if (!isActive) return@LaunchedEffect
                            val ms = (System.currentTimeMillis() - switchReqAtMs.longValue).coerceAtLeast(0L)
                            boardToolsDebugLog(
                                hypothesisId = "H_SWITCH_KEEP",
                                location = "MultiPreviewHost.showActive",
                                message = "visible",
                                data = mapOf(
                                    "id" to ref.id.take(16),
                                    "name" to ref.originalFileName.orEmpty().take(40),
                                    "switchMs" to ms,
                                    "tabs" to session.tabs.size,
                                ),
                                runId = "keep-alive-834",
                            )
                        }
                        // The active layer gets a higher z-index, so it sits on top and gets
                        // touches first. Inactive layers are fully transparent but stay composed.
                        // Their pointer handler consumes every change in every event in an endless
                        // loop, so they ignore any touch that reaches them.
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .zIndex(if (isActive) 1f else 0f)
                                // Keep preview viewers alive, but only visible/hittable for active tab.
                                .graphicsLayer { alpha = if (isActive) 1f else 0f }
                                .then(
                                    if (isActive) Modifier
                                    else Modifier.pointerInput(Unit) {
                                        awaitPointerEventScope {
                                            while (true) {
                                                awaitPointerEvent().changes.forEach { it.consume() }
                                            }
                                        }
                                    }
                                ),
                        ) {
                            // The viewer is told whether it is active, and its close action closes
                            // only this file's tab by id.
                            ClientFilePreview(
                                container = container,
                                file = ref,
                                onClose = { container.closePreview(ref.id) },
                                active = isActive,
                            )
                        }
                    }
                }
            }
            // With a single open file the strip is left out, and the preview takes the full
            // height.
            if (session.tabs.size > 1) {
                PreviewTabStrip(
                    tabs = session.tabs,
                    activeId = session.activeId,
                    onActivate = { container.activatePreview(it) },
                    onClose = { container.closePreview(it) },
                )
            }
        }
    }
}

/**
 * A horizontally scrollable row of tab chips, one per open preview, with the active chip
 * highlighted. A tap on a chip activates it, and a tap on its × closes it.
 */
@Composable
private fun PreviewTabStrip(
    tabs: List<PreviewFileRef>,
    activeId: String?,
    onActivate: (String) -> Unit,
    onClose: (String) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(36.dp)
            .background(Color(0xFF0D1117))
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 6.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        tabs.forEach { ref ->
            val selected = ref.id == activeId
            // For example, "docs/report.pdf" becomes "report.pdf" and "C:\a\b.txt" becomes
            // "b.txt". A null name uses the id. A name ending in a slash leaves blank text, so the
            // first eight characters of the id are shown.
            val title = (ref.originalFileName ?: ref.id)
                .substringAfterLast('/')
                .substringAfterLast('\\')
                .ifBlank { ref.id.take(8) }
            // The whole chip activates its file. The title text is cut to one line with an
            // ellipsis.
            Row(
                modifier = Modifier
                    .background(
                        if (selected) Color(0xFF263238) else Color(0xFF1A1A1A),
                        shape = RoundedCornerShape(4.dp),
                    )
                    .clickable { onActivate(ref.id) }
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = title,
                    color = if (selected) Color(0xFFFFEB3B) else Color(0xFFCFD8DC),
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier
                        .padding(end = 2.dp),
                )
                // This clickable sits inside the chip's clickable, so a tap on × reaches this
                // handler and closes the tab rather than activating it.
                Text(
                    text = "×",
                    color = Color(0xFF90A4AE),
                    fontSize = 12.sp,
                    modifier = Modifier.clickable { onClose(ref.id) },
                )
            }
        }
    }
}
