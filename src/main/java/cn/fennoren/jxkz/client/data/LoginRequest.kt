/*
 * Holds a user name and password, neither nullable, for logging in.
 */
package cn.fennoren.jxkz.client.data

data class LoginRequest(
    val userName: String,
    val password: String,
)
