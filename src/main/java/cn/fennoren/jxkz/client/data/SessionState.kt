/*
 * Holds the login session: token, server address, user identity, optional request-signing key and
 * remembered credentials. The defaults describe a logged-out session that points at the build's
 * default server URL.
 */
package cn.fennoren.jxkz.client.data

import cn.fennoren.jxkz.client.BuildConfig

data class SessionState(
    val token: String = "",
    val serverUrl: String = BuildConfig.DEFAULT_SERVER_URL,
    val userName: String = "",
    val displayName: String = "",
    val userId: String = "",
    val requestSigningKey: ByteArray? = null,
    val isLoggedIn: Boolean = false,
    val rememberLogin: Boolean = false,
    val rememberedUserName: String = "",
    val rememberedPassword: String = "",
    /** 为 true 时应用启动时不自动登录。 */
    val skipAutoLogin: Boolean = false
)
