/*
 * Writes each status text into a Compose state, so any composable reading that state recomposes
 * with the new text.
 */
package cn.fennoren.jxkz.client.ui.preview

import androidx.compose.runtime.MutableState

internal class ClientFilePreviewStatusCallback(
    private val status: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        status.value = text
    }
}
