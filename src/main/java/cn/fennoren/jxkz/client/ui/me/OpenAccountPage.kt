/*
 * Click callback that sets the shared page state to MePage.Account when invoked.
 */
package cn.fennoren.jxkz.client.ui.me

import androidx.compose.runtime.MutableState

internal class OpenAccountPage(
    private val page: MutableState<MePage>,
) : () -> Unit {

    override fun invoke() {
        page.value = MePage.Account
    }
}
