/*
 * Writes each new server address text into the shared state the field reads.
 */
package cn.fennoren.jxkz.client.ui.auth

import androidx.compose.runtime.MutableState

private class ServerUrlChangeHandler(
    private val serverUrl: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) { serverUrl.value = value }
}
