/*
 * Holds the old and new password as two required, non-null strings.
 */
package cn.fennoren.jxkz.client.data

data class ChangePasswordRequest(val oldPassword: String, val newPassword: String)
