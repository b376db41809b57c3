/*
 * Writes each new user name text into the shared state the field reads.
 */
package cn.fennoren.jxkz.client.ui.auth

import androidx.compose.runtime.MutableState

private class UserNameChangeHandler(
    private val userName: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) { userName.value = value }
}
