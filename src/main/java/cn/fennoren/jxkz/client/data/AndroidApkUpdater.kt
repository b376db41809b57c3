/*
 * Checks the server's published Android client version against the installed one, then downloads
 * the APK, verifies it and hands it to the system installer. check reads the client config through
 * ClientApi and turns it into a CheckResult. downloadAndInstall takes that result, resolves the
 * download URL against the server base, streams the file into the app cache, compares its SHA-256
 * when one is given, and launches the installer on the main thread. downloadAndInstall reports
 * every failure as an IllegalStateException carrying a user-facing message.
 */
package cn.fennoren.jxkz.client.data

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 安卓端 APK 更新：检查服务端版本、下载安装包并打开系统安装界面。
 */
object AndroidApkUpdater {
    const val LOG_TAG = "JXKZ_APK_UPDATE"

    /** 大文件下载专用：超时较长，跟随重定向。 */
    private val apkDownloadClient: OkHttpClient by lazy {
        // Built once, on first use. The 15-minute read timeout limits each gap between reads, not
        // the whole download.
        OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.MINUTES)
            .writeTimeout(60, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .build()
    }

    /**
     * remoteVersion is null when the config could not be read or no package is published.
     * downloadUrl and sha256 are passed through from the config even when there is no update.
     */
    data class CheckResult(
        val hasUpdate: Boolean,
        val localVersion: String,
        val remoteVersion: String?,
        val downloadUrl: String?,
        val sha256: String?,
        val force: Boolean,
        val message: String,
    )

    suspend fun check(api: ClientApi): CheckResult = withContext(Dispatchers.IO) {
        val local = DeviceIdentity.localVersion()
        val resp = api.clientConfig()
        if (!resp.success || resp.data == null) {
            return@withContext CheckResult(
                hasUpdate = false,
                localVersion = local,
                remoteVersion = null,
                downloadUrl = null,
                sha256 = null,
                force = false,
                message = resp.message ?: "无法读取客户端配置",
            )
        }
        val cfg = resp.data
        DeviceIdentity.applyAndroidUpdateInfo(cfg.latestAndroidClientVersion)
        /**
         * Trims the value and drops any suffix after the first hyphen, so " 1.4.2-beta " becomes
         * "1.4.2". A null value becomes "", which takes the blank branch below.
         */
        val remote = cfg.latestAndroidClientVersion?.trim()?.substringBefore('-').orEmpty()
        if (remote.isBlank()) {
            return@withContext CheckResult(
                hasUpdate = false,
                localVersion = local,
                remoteVersion = null,
                downloadUrl = cfg.androidUpdatePackageUrl,
                sha256 = cfg.androidUpdatePackageSha256,
                force = false,
                message = "服务端尚未发布安卓包",
            )
        }
        /**
         * Only a positive compareSemver result counts as an update, so an equal or older remote
         * version gives false.
         */
        val hasUpdate = DeviceIdentity.compareSemver(remote, local) > 0
        /**
         * The force flag is reported even when hasUpdate is false.
         */
        val force = cfg.forceAndroidClientUpdate
        Log.i(LOG_TAG, "check local=$local remote=$remote need=$hasUpdate force=$force")
        CheckResult(
            hasUpdate = hasUpdate,
            localVersion = local,
            remoteVersion = remote,
            downloadUrl = cfg.androidUpdatePackageUrl,
            sha256 = cfg.androidUpdatePackageSha256,
            force = force,
            message = if (hasUpdate) "发现安卓新版本 $remote（当前 $local）" else "已是最新安卓版 $local",
        )
    }

    suspend fun downloadAndInstall(
        context: Context,
        api: ClientApi,
        serverBaseUrl: String,
        result: CheckResult,
        onStatus: (String) -> Unit,
    ): String = withContext(Dispatchers.IO) {
        var url = result.downloadUrl?.trim().orEmpty()
        if (url.isBlank()) {
            throw IllegalStateException("缺少安卓下载地址，请联系管理员在系统页发布安卓包")
        }
        // Used in the status text and the file name; "update" replaces a missing version.
        val v = result.remoteVersion ?: "update"
        onStatus("正在下载安卓包 V$v…")
        val base = serverBaseUrl.trimEnd('/')
        if (!url.startsWith("http", ignoreCase = true)) {
            url = if (url.startsWith("/")) "$base$url" else "$base/$url"
        }
        // Runs after the join, so a relative path on an http base is upgraded too.
        url = preferHttps(url)
        val request = Request.Builder()
            .url(url)
            .get()
            .header("User-Agent", DeviceIdentity.userAgent())
            .build()
        // Connection errors are rethrown with readable text, and the cause is kept.
        val response = try {
            apkDownloadClient.newCall(request).execute()
        } catch (e: Exception) {
            throw IllegalStateException(humanizeDownloadError(e), e)
        }
        // use closes the response on every path, including the throws below.
        response.use { resp ->
            if (!resp.isSuccessful) {
                val msg = when (resp.code) {
                    404 -> "下载更新包失败：服务端未找到安卓包（404）"
                    403, 401 -> "下载更新包失败：无权限（${resp.code}）"
                    503 -> "下载更新包失败：服务端忙或包未就绪（503）"
                    else -> "下载更新包失败（错误码 ${resp.code}）"
                }
                throw IllegalStateException(msg)
            }
            val body = resp.body ?: throw IllegalStateException("下载失败：服务器返回空内容")
            val dir = File(context.cacheDir, "apk-updates").apply { mkdirs() }
            // A new download for the same version overwrites the earlier file.
            val out = File(dir, "jxkz-client-android_v$v.apk")
            body.byteStream().use { input ->
                out.outputStream().use { output -> input.copyTo(output) }
            }
            if (out.length() < 64) {
                throw IllegalStateException("下载失败：文件过小，请重试")
            }
            // When no hash is configured, the whole integrity check is skipped.
            val expected = result.sha256?.trim()?.lowercase().orEmpty()
            if (expected.isNotBlank()) {
                onStatus("正在校验文件完整性…")
                val actual = sha256Hex(out)
                if (!actual.equals(expected, ignoreCase = true)) {
                    // The mismatched file is removed so it is never opened.
                    out.delete()
                    throw IllegalStateException("更新包校验失败（文件可能损坏），请重试或联系管理员")
                }
            }
            onStatus("正在打开系统安装界面…")
            // startActivity runs on Main; a permission exception from launchInstaller propagates
            // to the caller.
            withContext(Dispatchers.Main) {
                launchInstaller(context, out)
            }
            Log.i(LOG_TAG, "installer launched file=${out.name} bytes=${out.length()} url=$url")
            "已打开安装界面：${out.name}（若提示签名冲突，请先卸载旧版再安装）"
        }
    }

    /** 服务端可能返回 http 地址，这里改写为 https。 */
    private fun preferHttps(url: String): String {
        val u = url.trim()
        if (!u.startsWith("http://", ignoreCase = true)) return u
        return "https://" + u.substring("http://".length)
    }

    private fun humanizeDownloadError(e: Throwable): String {
        val raw = (e.message ?: e.toString()).lowercase()
        // Branches are tested in order, so a message containing both "timed out" and "ssl" gets
        // the timeout text.
        return when {
            raw.contains("cleartext") ->
                "无法下载更新：地址是 http，本应用只允许 https。请联系管理员修正更新地址。"
            raw.contains("unable to resolve host") || raw.contains("unknownhost") ->
                "无法下载更新：网络不通或域名解析失败，请检查网络后重试。"
            raw.contains("timeout") || raw.contains("timed out") ->
                "无法下载更新：网络超时，请稍后重试。"
            raw.contains("ssl") || raw.contains("cert") ->
                "无法下载更新：安全连接失败，请检查系统时间或网络环境。"
            else -> "无法下载更新：${e.message ?: "网络错误"}"
        }
    }

    private fun launchInstaller(context: Context, apk: File) {
        val pm = context.packageManager
        // Without install permission, this opens the unknown-sources settings page for this
        // package and throws, so no install is attempted.
        if (!pm.canRequestPackageInstalls()) {
            Log.w(LOG_TAG, "REQUEST_INSTALL_PACKAGES not granted; opening settings")
            context.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${context.packageName}"),
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
            throw IllegalStateException("请允许「安装未知应用」后重试更新")
        }
        // Throws IllegalArgumentException if the file lies outside the paths configured for this
        // authority.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            apk,
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Lets the installer read the content URI without file access.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(intent)
    }

    private fun sha256Hex(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(8192)
            // Reads 8 KB at a time until read returns -1 at end of stream.
            while (true) {
                val n = input.read(buf)
                if (n <= 0) break
                md.update(buf, 0, n)
            }
        }
        // Two lowercase hex digits per byte give 64 characters, comparable with the lowercased
        // expected value.
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}
