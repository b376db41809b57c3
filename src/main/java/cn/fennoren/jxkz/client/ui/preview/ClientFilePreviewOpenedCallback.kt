package cn.fennoren.jxkz.client.ui.preview

import androidx.compose.runtime.MutableState

internal class ClientFilePreviewOpenedCallback(
    private val statusDelegate: MutableState<String>,
) : (String) -> Unit {
    /**
     * Each call replaces the status text; earlier messages are not kept.
     */
    override fun invoke(it: String) {
        statusDelegate.value = it
    }
}
