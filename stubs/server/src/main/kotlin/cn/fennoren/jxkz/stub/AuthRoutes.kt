// Stand-in for the service's sign-in part: a plain password check over the seeded accounts
// (stubs/server/seed/accounts.json), a random token and request-signing key per sign-in.
// It is no real sign-in service. Also serves api/system/client-config from seed/config.json
// with the update fields of UpdateRoutes.
package cn.fennoren.jxkz.stub

import java.util.Base64

fun authResponse(s: Session): Map<String, Any?> = mapOf(
    "token" to s.token,
    "userId" to s.user.userId,
    "userName" to s.user.userName,
    "displayName" to s.user.displayName,
    "isAdministrator" to s.user.isAdministrator,
    "requestSigningKeyBase64" to Base64.getEncoder().encodeToString(s.signingKey),
)

fun registerAuthRoutes(r: Router) {
    r.post("api/auth/client-login") { c ->
        val name = c.str("userName").orEmpty().trim()
        val user = c.state.users[name.lowercase()] ?: throw ApiError(400, "用户不存在")
        if (user.password != c.str("password")) throw ApiError(400, "用户名或密码错误")
        authResponse(c.state.newSession(user))
    }
    r.get("api/auth/check-session") { c -> mapOf("userName" to c.user.userName) }
    r.post("api/auth/refresh-signing-key") { c ->
        c.session.signingKey = StubState.randomBytes(32)
        mapOf("requestSigningKeyBase64" to Base64.getEncoder().encodeToString(c.session.signingKey))
    }
    r.get("api/system/client-config") { c -> clientConfig(c.state) }
}
