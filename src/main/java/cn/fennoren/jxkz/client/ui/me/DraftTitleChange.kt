/*
 * Title-change callback that stores edits up to 120 characters; longer input is ignored and the
 * old title stays.
 */
package cn.fennoren.jxkz.client.ui.me

import androidx.compose.runtime.MutableState

internal class DraftTitleChange(
    private val draftTitle: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        if (value.length <= 120) draftTitle.value = value
    }
}
