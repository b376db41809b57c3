/*
 * Writes each new password text into the shared state the input field reads.
 */
package cn.fennoren.jxkz.client.ui.auth

import androidx.compose.runtime.MutableState

private class PasswordChangeHandler(
    private val password: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) { password.value = value }
}
