/*
 * Click callback that sets the shared page state to MePage.Parts when invoked.
 */
package cn.fennoren.jxkz.client.ui.me

import androidx.compose.runtime.MutableState

internal class OpenPartsPage(
    private val page: MutableState<MePage>,
) : () -> Unit {

    override fun invoke() {
        page.value = MePage.Parts
    }
}
