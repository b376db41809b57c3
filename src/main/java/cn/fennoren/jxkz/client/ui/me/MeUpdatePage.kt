package cn.fennoren.jxkz.client.ui.me

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import cn.fennoren.jxkz.client.data.AndroidApkUpdater
import cn.fennoren.jxkz.client.data.AppContainer
import cn.fennoren.jxkz.client.ui.common.NetworkFormatter
import kotlinx.coroutines.launch

/** Checks the server's Android version on entry; a newer one can be downloaded and installed. */
@Composable
fun MeUpdatePage(container: AppContainer, onBack: () -> Unit) {
    val session by container.sessionStore.session.collectAsState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var result by remember { mutableStateOf<AndroidApkUpdater.CheckResult?>(null) }
    var status by remember { mutableStateOf("正在检查更新…") }
    var failed by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        try {
            result = AndroidApkUpdater.check(container.api()).also { status = it.message }
        } catch (e: Throwable) {
            failed = true
            status = NetworkFormatter.apiErrorMessage(e)
        }
    }

    MePageScaffold(title = "检查更新", onBack = onBack) {
        MeStatusLine(status, isError = failed)
        val found = result
        if (found != null && found.hasUpdate) {
            Button(
                onClick = {
                    scope.launch {
                        busy = true
                        failed = false
                        try {
                            status = AndroidApkUpdater.downloadAndInstall(context, container.api(), session.serverUrl, found) { status = it }
                        } catch (e: Throwable) {
                            failed = true
                            status = e.message ?: NetworkFormatter.apiErrorMessage(e)
                        } finally {
                            busy = false
                        }
                    }
                },
                enabled = !busy,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(if (busy) "下载中…" else "下载并安装 ${found.remoteVersion}")
            }
        }
    }
}
