/*
 * Renders the client login form and drives sign-in against a server address that is hidden until
 * the user asks for it. The composable seeds its field states from the session store once and
 * keeps them in remembered MutableState holders. It passes those same holders to the top-level
 * doLogin, so the suspend call can toggle busy, set the error text and read the values typed at
 * call time. LaunchedEffect blocks restore remembered credentials, fetch client config whenever
 * the server address changes to refresh the shown version, log layout flags, and may start one
 * automatic login. A successful doLogin saves the session and then asks the unread-notification
 * poller to refresh.
 */
package cn.fennoren.jxkz.client.ui.auth

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Cloud
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.fennoren.jxkz.client.BuildConfig
import cn.fennoren.jxkz.client.data.AppContainer
import cn.fennoren.jxkz.client.data.DeviceIdentity
import cn.fennoren.jxkz.client.data.LoginRequest
import cn.fennoren.jxkz.client.debug.AgentDebugLog
import cn.fennoren.jxkz.client.ui.board.boardToolsDebugLog
import cn.fennoren.jxkz.client.ui.common.NetworkFormatter
import kotlinx.coroutines.launch

/**
 * Log tag shared by the composable and doLogin, so every login trace can be filtered with one tag.
 */
private const val LOGIN_LOG = "JXKZ_LOGIN"

/** 服务地址默认折叠，多次点击「晶芯科智」标题再显示 */
@Composable
fun LoginScreen(container: AppContainer) {
    // Collected as Compose state, so the effects keyed on session fields below restart whenever
    // the store emits a different session.
    val session by container.sessionStore.session.collectAsState()
    // The remember blocks read the session only on first composition, so later session changes
    // reach the fields only through the hydrate effect below. A blank stored server URL falls back
    // to the default address.
    val serverUrlState = remember {
        mutableStateOf(session.serverUrl.ifBlank { "https://repair-admin.example" })
    }
    var serverUrl by serverUrlState
    var showServerField by remember { mutableStateOf(false) }
    var titleTapCount by remember { mutableIntStateOf(0) }
    // Prefers the remembered user name and falls back to the session's current user name when it
    // is blank. For example, a remembered name of "" and a session user of "tech01" pre-fill
    // "tech01".
    val userNameState = remember { mutableStateOf(session.rememberedUserName.ifBlank { session.userName }) }
    var userName by userNameState
    val passwordState = remember { mutableStateOf(session.rememberedPassword) }
    var password by passwordState
    val rememberLoginState = remember { mutableStateOf(session.rememberLogin) }
    var rememberLogin by rememberLoginState
    // These holders are kept as MutableState objects, not only as delegated vars, because doLogin
    // runs outside this composable and must read and write the same state.
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val errorState = remember { mutableStateOf("") }
    var error by errorState
    // Starts as the local client version and is replaced after a successful config fetch applies
    // the server's update info; the title area shows it as "v" plus this value.
    var gateVersion by remember { mutableStateOf(DeviceIdentity.clientVersion()) }
    // Remembered flag that lets the automatic login run at most once while this composable stays
    // in composition.
    var autoTried by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Lets the button and the auto-login effect call login without repeating the seven state
    // holders. The inner call has seven arguments, so it resolves to the top-level doLogin, not to
    // this local function.
    suspend fun doLogin() {
        doLogin(container, busyState, errorState, userNameState, serverUrlState, passwordState, rememberLoginState)
    }

    // Keyed on the login flag and the remembered values, so it reruns when any of them change in
    // the store, not only on first composition.
    LaunchedEffect(
        session.isLoggedIn,
        session.rememberLogin,
        session.rememberedUserName,
        session.rememberedPassword,
    ) {
        // Does nothing while logged in or when remembering is off. Blank remembered values never
        // overwrite what is already in the fields, and the log records only their lengths.
        if (session.isLoggedIn) return@LaunchedEffect
        if (!session.rememberLogin) return@LaunchedEffect
        rememberLogin = true
        if (session.rememberedUserName.isNotBlank()) userName = session.rememberedUserName
        if (session.rememberedPassword.isNotBlank()) password = session.rememberedPassword
        Log.i(
            LOGIN_LOG,
            "remember hydrate userLen=${session.rememberedUserName.length} pwdLen=${session.rememberedPassword.length}",
        )
    }

    // Restarts on every change of serverUrl, including each keystroke in the server field, and
    // cancels the fetch still running for the previous value. runCatching absorbs network and
    // parse failures, so an unreachable address just leaves gateVersion as it was.
    LaunchedEffect(serverUrl) {
        runCatching {
            val api = container.apiForUrl(serverUrl)
            // Only a successful response with non-null data updates the version; the log notes
            // that the login announcement is not shown on this form.
            api.clientConfig().takeIf { it.success }?.data?.let { cfg ->
                DeviceIdentity.applyAndroidUpdateInfo(cfg.latestAndroidClientVersion)
                gateVersion = DeviceIdentity.clientVersion()
                AgentDebugLog.log(
                    hypothesisId = "H_login_ux",
                    location = "LoginScreen.clientConfig",
                    message = "config ok; notice deferred to post-login dialog",
                    data = mapOf(
                        "showServerField" to showServerField,
                        "announcementEnabled" to cfg.loginAnnouncementEnabled,
                        "noticeOnLoginForm" to false,
                        "effective" to gateVersion,
                    ),
                    runId = "login-ux",
                )
            }
        }
    }

    // Used only for logging; it runs on first composition and again each time the hidden server
    // field is toggled.
    LaunchedEffect(showServerField) {
        AgentDebugLog.log(
            hypothesisId = "H_login_ux",
            location = "LoginScreen.layout",
            message = "login form flags",
            data = mapOf(
                "showServerField" to showServerField,
                "noticeCardOnForm" to false,
                "debugBuild" to BuildConfig.DEBUG,
                "ver" to BuildConfig.VERSION_NAME,
            ),
            runId = "login-ux",
        )
        Log.i(LOGIN_LOG, "ux showServer=$showServerField noticeOnForm=false ver=${BuildConfig.VERSION_NAME}")
    }

    // Keyed on Unit, so it runs once on entry and sees the field values seeded from the session.
    // Auto-login needs skipAutoLogin to be false, a non-blank debug user, and both fields equal to
    // the build's debug values.
    LaunchedEffect(Unit) {
        if (autoTried) return@LaunchedEffect
        if (session.skipAutoLogin) return@LaunchedEffect
        // Auto-login needs preset credentials matching the fields; none are set here.
        if (BuildConfig.DEBUG_LOGIN_USER.isBlank()) return@LaunchedEffect
        if (userName != BuildConfig.DEBUG_LOGIN_USER) return@LaunchedEffect
        if (password != BuildConfig.DEBUG_LOGIN_PASSWORD) return@LaunchedEffect
        // Set before the call, so a failed automatic attempt is not retried.
        autoTried = true
        Log.i(LOGIN_LOG, "auto-login start")
        doLogin()
    }

    val cfg = LocalConfiguration.current
    // Heights under 560dp use tighter spacing and a smaller title, and drop the subtitle. For
    // example, 540dp counts as compact and 640dp does not.
    val compactHeight = cfg.screenHeightDp < 560

    Box(
        Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color(0xFF0A2F6B),
                        Color(0xFF1565C0),
                        Color(0xFFF3F5F8),
                    ),
                ),
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // Vertical scrolling lets the card be reached when the column is taller than the available
        // height.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = if (compactHeight) 10.dp else 28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(if (compactHeight) 6.dp else 36.dp))
            Text(
                "晶芯科智",
                modifier = Modifier.pointerInput(Unit) {
                    // Each tap raises the remembered counter. The fifth tap toggles the server
                    // field and resets the count to zero, so five more taps hide it again.
                    detectTapGestures { _ ->
                        titleTapCount += 1
                        if (titleTapCount >= 5) {
                            showServerField = !showServerField
                            titleTapCount = 0
                        }
                    }
                },
                color = Color.White,
                fontSize = if (compactHeight) 24.sp else 32.sp,
                fontWeight = FontWeight.SemiBold,
            )
            if (!compactHeight) {
                Text(
                    "维修资料 · 移动端",
                    color = Color.White.copy(alpha = 0.85f),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // Recomposes with the version applied from the server config once the fetch succeeds.
            Text(
                "v$gateVersion",
                modifier = Modifier.padding(top = if (compactHeight) 2.dp else 4.dp),
                color = Color.White.copy(alpha = 0.55f),
                style = MaterialTheme.typography.labelMedium,
            )
            Spacer(Modifier.height(if (compactHeight) 8.dp else 28.dp))

            Card(
                Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(containerColor = Color.White),
                elevation = CardDefaults.cardElevation(defaultElevation = 4.dp),
            ) {
                Column(
                    Modifier.padding(if (compactHeight) 12.dp else 20.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // While the field is hidden, serverUrl keeps its seeded or last typed value,
                    // and doLogin still uses it.
                    if (showServerField) {
                        OutlinedTextField(
                            value = serverUrl,
                            onValueChange = { serverUrl = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("服务地址") },
                            leadingIcon = { Icon(Icons.Outlined.Cloud, contentDescription = null) },
                            singleLine = true,
                            shape = RoundedCornerShape(12.dp),
                        )
                        Spacer(modifier = Modifier.height(if (compactHeight) 8.dp else 12.dp))
                    }
                    OutlinedTextField(
                        value = userName,
                        onValueChange = { userName = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("账号") },
                        leadingIcon = { Icon(Icons.Outlined.Person, contentDescription = null) },
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp),
                    )
                    Spacer(modifier = Modifier.height(if (compactHeight) 8.dp else 12.dp))
                    OutlinedTextField(
                        value = password,
                        onValueChange = { password = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("密码") },
                        leadingIcon = { Icon(Icons.Outlined.Lock, contentDescription = null) },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp),
                    )
                    // Shows the message from the last failed attempt; doLogin clears it at the
                    // start of each new attempt.
                    if (error.isNotBlank()) {
                        Spacer(modifier = Modifier.height(10.dp))
                        Text(
                            error,
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(
                            checked = rememberLogin,
                            onCheckedChange = { rememberLogin = it },
                        )
                        Text("记住密码", style = MaterialTheme.typography.bodyMedium)
                    }
                    Spacer(modifier = Modifier.height(if (compactHeight) 4.dp else 8.dp))
                    // Launched in the composition-bound scope, so the attempt is cancelled if the
                    // screen leaves composition. The button is enabled only while idle with both
                    // fields non-blank, and whitespace-only input counts as blank; disabling it
                    // while busy stops the button from starting a second attempt.
                    Button(
                        onClick = { scope.launch { doLogin() } },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(if (compactHeight) 46.dp else 50.dp),
                        enabled = !busy && userName.isNotBlank() && password.isNotBlank(),
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF0D47A1)),
                    ) {
                        // A small spinner replaces the label for as long as busy is true.
                        if (busy) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(22.dp),
                                strokeWidth = 2.dp,
                                color = Color.White,
                            )
                        } else {
                            Text("登录")
                        }
                    }
                }
            }

            Spacer(modifier = Modifier.height(24.dp))
        }
    }
}

/** Signs in with the typed fields; on success the session store holds the new session. */
internal suspend fun doLogin(
    container: AppContainer,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    userName: MutableState<String>,
    serverUrl: MutableState<String>,
    password: MutableState<String>,
    rememberLogin: MutableState<Boolean>,
) {
    // Sets busy and clears the old error before any network call. The finally block resets busy on
    // every exit, including the early returns and caught exceptions.
    busy.value = true
    error.value = ""
    try {
        Log.i(LOGIN_LOG, "login attempt user=${userName.value.trim()} ver=${BuildConfig.VERSION_NAME}")
        boardToolsDebugLog(
            "H_LOGIN",
            "LoginScreen.doLogin",
            "attempt",
            mapOf("user" to userName.value.trim(), "ver" to BuildConfig.VERSION_NAME),
            "emu-login",
        )
        AgentDebugLog.log(
            hypothesisId = "A",
            location = "LoginScreen.doLogin",
            message = "login attempt",
            data = mapOf(
                "clientVersion" to DeviceIdentity.clientVersion(),
                "localVersion" to DeviceIdentity.localVersion(),
                "versionName" to BuildConfig.VERSION_NAME,
            ),
            runId = "post-fix",
        )
        // The API client is built from the server address at call time, so an edited hidden field
        // takes effect on the next attempt.
        val api = container.apiForUrl(serverUrl.value)
        // Refreshes update info before signing in. Any failure of the config call is swallowed
        // here, so it never blocks login and never reaches the catch below.
        runCatching {
            val cfgResp = api.clientConfig()
            if (cfgResp.success) {
                DeviceIdentity.applyAndroidUpdateInfo(cfgResp.data?.latestAndroidClientVersion)
            }
        }
        // Only the user name is trimmed; the password is sent exactly as typed, so leading or
        // trailing spaces are part of it.
        val resp = api.clientLogin(LoginRequest(userName.value.trim(), password.value))
        // A non-success response or one without data counts as a soft failure. The server message,
        // or a default text when it is null, goes to the error field and nothing is saved.
        if (!resp.success || resp.data == null) {
            error.value = resp.message ?: "登录失败"
            Log.w(LOGIN_LOG, "login soft-fail msg=${resp.message}")
            boardToolsDebugLog(
                "H_LOGIN",
                "LoginScreen.doLogin",
                "soft-fail",
                mapOf("msg" to (resp.message ?: "")),
                "emu-login",
            )
            AgentDebugLog.log(
                hypothesisId = "E",
                location = "LoginScreen.doLogin",
                message = "login soft-fail",
                data = mapOf("ok" to false, "msg" to (resp.message ?: "")),
                runId = "post-fix",
            )
            return
        }
        val data = resp.data ?: return
        // Administrator accounts are refused after a successful server response, before saveLogin,
        // so no session is stored for them.
        if (data.isAdministrator) {
            error.value = "管理员请使用管理端 App"
            return
        }
        // Stores the server address, response data, remember flag, password and trimmed user name.
        // The unread poller is asked to refresh only after this save.
        container.sessionStore.saveLogin(serverUrl.value, data, rememberLogin.value, password.value, userName.value.trim())
        container.unreadNotifyPoller.refreshNow()
        Log.i(LOGIN_LOG, "login ok user=${data.userName}")
        boardToolsDebugLog(
            "H_LOGIN",
            "LoginScreen.doLogin",
            "ok",
            mapOf("user" to (data.userName ?: "")),
            "emu-login",
        )
        AgentDebugLog.log(
            hypothesisId = "D",
            location = "LoginScreen.doLogin",
            message = "login ok, will hit protected APIs",
            data = mapOf(
                "ok" to true,
                "hasSigningKey" to !data.requestSigningKeyBase64.isNullOrBlank(),
                "effectiveVersion" to DeviceIdentity.clientVersion(),
            ),
            runId = "post-fix",
        )
    } catch (e: Exception) {
        // Exceptions from the login call or the save are turned into a readable message by
        // NetworkFormatter, shown in the error field, and logged with the stack trace.
        error.value = NetworkFormatter.apiErrorMessage(e)
        Log.e(LOGIN_LOG, "login exception: ${error.value}", e)
        boardToolsDebugLog(
            "H_LOGIN",
            "LoginScreen.doLogin",
            "exception",
            mapOf("err" to error.value),
            "emu-login",
        )
        AgentDebugLog.log(
            hypothesisId = "E",
            location = "LoginScreen.doLogin",
            message = "login exception",
            data = mapOf("err" to error.value),
            runId = "post-fix",
        )
    } finally {
        // Runs on every path, so the button is enabled again and the spinner hidden however the
        // attempt ends.
        busy.value = false
    }
}
