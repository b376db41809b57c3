/*
 * Limits rename input to 120 characters: a longer edit is ignored and the previous text stays.
 */
package cn.fennoren.jxkz.client.ui.me

import androidx.compose.runtime.MutableState

internal class RenameTextChangeAction(
    private val renameText: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        if (value.length <= 120) renameText.value = value
    }
}
