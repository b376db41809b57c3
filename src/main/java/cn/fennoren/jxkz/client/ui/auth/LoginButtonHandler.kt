/*
 * Turns a button click into a coroutine in the given scope that runs doLogin with the shared form
 * and status states, returning before the login finishes.
 */
package cn.fennoren.jxkz.client.ui.auth

import androidx.compose.runtime.MutableState
import cn.fennoren.jxkz.client.data.AppContainer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class LoginButtonHandler(
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val userName: MutableState<String>,
    private val serverUrl: MutableState<String>,
    private val password: MutableState<String>,
    private val rememberLogin: MutableState<Boolean>
) : () -> Unit {
    /**
     * The launch returns a Job; let { Unit } discards it so the expression body matches the () ->
     * Unit signature.
     */
    override fun invoke() = scope.launch {
        doLogin(container, busy, error, userName, serverUrl, password, rememberLogin)
    }.let { Unit }
}
