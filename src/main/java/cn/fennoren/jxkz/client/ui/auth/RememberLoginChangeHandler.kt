/*
 * Writes the checkbox's new checked value into the shared remember-login state.
 */
package cn.fennoren.jxkz.client.ui.auth

import androidx.compose.runtime.MutableState

private class RememberLoginChangeHandler(
    private val rememberLogin: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) { rememberLogin.value = checked }
}
