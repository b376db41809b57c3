package cn.fennoren.jxkz.client.ui.common

import cn.fennoren.jxkz.client.data.ApiResponse
import com.google.gson.Gson
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import javax.net.ssl.SSLException
import retrofit2.HttpException

/** Short Chinese texts for network errors, times and sizes. */
object NetworkFormatter {
    private val localFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.ROOT)

    fun apiErrorMessage(e: Throwable): String = when (e) {
        is HttpException -> {
            val body = runCatching { e.response()?.errorBody()?.string() }.getOrNull()
            val msg = runCatching { Gson().fromJson(body, ApiResponse::class.java)?.message }.getOrNull()
            if (!msg.isNullOrBlank()) msg else when (e.code()) {
                401 -> "登录已失效，请重新登录"
                403 -> "没有权限（HTTP 403）"
                404 -> "接口不存在（HTTP 404）"
                in 500..599 -> "服务器错误（HTTP ${e.code()}）"
                else -> "请求失败（HTTP ${e.code()}）"
            }
        }
        is SocketTimeoutException -> "连接超时，请稍后重试"
        is UnknownHostException, is ConnectException -> "无法连接服务器，请检查网络或服务器地址"
        is SSLException -> "安全连接失败：${e.message.orEmpty()}"
        is IOException -> "网络异常：${e.message ?: e.javaClass.simpleName}"
        else -> e.message?.takeIf { it.isNotBlank() } ?: "操作失败（${e.javaClass.simpleName}）"
    }

    /** A UTC time from the server ("2026-01-02T03:04:05Z", with or without zone) as local time. */
    fun utcToLocal(utc: String?): String {
        val s = utc?.trim().orEmpty()
        if (s.isEmpty()) return ""
        val instant = runCatching { Instant.parse(s) }.getOrNull()
            ?: runCatching { LocalDateTime.parse(s).toInstant(ZoneOffset.UTC) }.getOrNull()
            ?: return s
        return localFormat.format(instant.atZone(ZoneId.systemDefault()))
    }

    fun fileSize(bytes: Long): String = when {
        bytes < 1024 -> "$bytes B"
        bytes < 1024L * 1024 -> String.format(Locale.ROOT, "%.1f KB", bytes / 1024.0)
        bytes < 1024L * 1024 * 1024 -> String.format(Locale.ROOT, "%.1f MB", bytes / 1024.0 / 1024.0)
        else -> String.format(Locale.ROOT, "%.2f GB", bytes / 1024.0 / 1024.0 / 1024.0)
    }
}
