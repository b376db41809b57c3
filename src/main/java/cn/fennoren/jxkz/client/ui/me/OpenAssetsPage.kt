/*
 * Click callback that sets the shared page state to MePage.Assets when invoked.
 */
package cn.fennoren.jxkz.client.ui.me

import androidx.compose.runtime.MutableState

internal class OpenAssetsPage(
    private val page: MutableState<MePage>,
) : () -> Unit {

    override fun invoke() {
        page.value = MePage.Assets
    }
}
