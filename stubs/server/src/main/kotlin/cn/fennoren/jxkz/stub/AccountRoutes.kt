// Stand-in for the service's account settings: the signed-in user's display name and password,
// changed on the seeded accounts in memory (the old password is checked). It is no real account
// service.
package cn.fennoren.jxkz.stub

fun registerAccountRoutes(r: Router) {
    r.post("api/auth/change-display-name") { c ->
        val name = c.str("newDisplayName").orEmpty().trim()
        if (name.isEmpty()) throw ApiError(400, "昵称不能为空")
        if (name.length > 30) throw ApiError(400, "昵称不能超过 30 个字符")
        c.user.displayName = name
        "昵称已更新"
    }
    r.post("api/auth/change-password") { c ->
        val user = c.user
        val newPassword = c.str("newPassword").orEmpty()
        if (c.str("oldPassword") != user.password) throw ApiError(400, "旧密码不正确")
        if (newPassword.length < 4) throw ApiError(400, "新密码不能少于 4 个字符")
        user.password = newPassword
        "密码修改成功"
    }
}
