/*
 * Text-change callback that writes each edited body value into the shared draft state unfiltered.
 */
package cn.fennoren.jxkz.client.ui.me

import androidx.compose.runtime.MutableState

internal class DraftBodyChange(
    private val draftBody: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        draftBody.value = value
    }
}
