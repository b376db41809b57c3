/*
 * Supplies the device identity and version strings the client reports. deviceId builds a
 * 16-character hex id from ANDROID_ID (or a random UUID), device model and package name, and
 * caches it in private shared preferences. The reported version is the larger of the local build
 * version and a published APK version, which applyAndroidUpdateInfo stores in a volatile field.
 * clientVersion and userAgent return the local version until that call stores a value.
 */
package cn.fennoren.jxkz.client.data

import android.content.Context
import android.os.Build
import android.provider.Settings
import cn.fennoren.jxkz.client.BuildConfig
import java.security.MessageDigest
import java.util.UUID
import kotlin.text.Charsets

/** 稳定设备标识：首次生成后持久化。 */
object DeviceIdentity {
    private const val prefsName = "client_device"
    private const val keyDeviceId = "device_id"

    fun deviceId(context: Context): String {
        val prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        // A cached id is reused only if it is non-blank and 16 to 128 characters long; anything
        // else is regenerated and overwritten.
        prefs.getString(keyDeviceId, null)?.takeIf { it.isNotBlank() && it.length in 16..128 }?.let { return it }
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            ?.takeIf { it.isNotBlank() }
            ?: UUID.randomUUID().toString()
        // 混入包名与型号，并做摘要截断，避免直接暴露 ANDROID_ID 原值。
        val seed = "$androidId|${Build.MODEL}|${context.packageName}"
        // The 64-character SHA-256 hex digest is cut to its first 16 characters.
        val id = sha256Hex(seed).take(16)
        prefs.edit().putString(keyDeviceId, id).apply()
        return id
    }

    fun platform(): String =
        "Android ${Build.VERSION.RELEASE} (${Build.MODEL})"

    fun machineName(): String =
        Build.MODEL.take(64).ifBlank { "android" }

    fun osVersion(): String =
        "Android ${Build.VERSION.RELEASE} API ${Build.VERSION.SDK_INT}"

    /** Android 本机应用版本（去掉 '-' 之后的后缀）。 */
    fun localVersion(): String = BuildConfig.VERSION_NAME.substringBefore('-').ifBlank { "0.0.0" }

    /** 已发布的 Android APK 版本。 */
    @Volatile
    private var androidLatestVersion: String? = null

    fun androidPublishedVersion(): String? = androidLatestVersion

    /** 空值或空白不更新；少于两段的版本号忽略。 */
    fun applyAndroidUpdateInfo(latestAndroid: String?) {
        // For example, " 2.1-beta " becomes "2.1", while "3" has one segment and leaves the stored
        // value unchanged.
        val normalized = latestAndroid?.trim()
            ?.takeIf { it.isNotBlank() }
            ?.takeIf { it.split('.').size >= 2 }
            ?.substringBefore('-')
            ?: return
        androidLatestVersion = normalized
    }

    /** 上报版本：取本机版本与 APK 发布版本中的较大者。 */
    fun clientVersion(): String {
        val local = localVersion()
        val published = androidLatestVersion?.takeIf { it.isNotBlank() }
        // On a tie the local version wins.
        return if (published != null && compareSemver(published, local) > 0) published else local
    }

    /** -1=a<b，0=相等，1=a>b（仅数字段，非 SemVer 全规约）。 */
    fun compareSemver(a: String, b: String): Int {
        fun parts(v: String): List<Int> = v.trim().substringBefore('-').split('.')
            .map { it.filter { c -> c.isDigit() }.toIntOrNull() ?: 0 }
        val pa = parts(a)
        val pb = parts(b)
        // The shorter list is padded with zeros, so "1.2" equals "1.2.0".
        val n = maxOf(pa.size, pb.size)
        for (i in 0 until n) {
            val x = pa.getOrElse(i) { 0 }
            val y = pb.getOrElse(i) { 0 }
            if (x != y) return x.compareTo(y)
        }
        return 0
    }

    fun userAgent(): String = "${clientVersion()} (${platform()})"

    private fun sha256Hex(text: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // Each byte becomes two lowercase hex digits.
        return digest.digest(text.toByteArray(Charsets.UTF_8)).joinToString("") { b -> "%02x".format(b) }
    }

    /** 兼容旧调用：始终返回空字符串。 */
    @Suppress("UNUSED_PARAMETER")
    fun processName(context: Context): String = ""

    /** 服务端下发的最新版本不参与 Android 版本判断。 */
    @Suppress("UNUSED_PARAMETER")
    fun applyServerLatestVersion(latest: String?) {
        // Android 端只认 applyAndroidUpdateInfo 设置的 APK 版本，此处不做处理。
    }
}
