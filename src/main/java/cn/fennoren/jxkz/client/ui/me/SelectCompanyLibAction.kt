/*
 * Switches to the company library and returns to list mode, so an open editor is left when the
 * library changes.
 */
package cn.fennoren.jxkz.client.ui.me

import androidx.compose.runtime.MutableState

internal class SelectCompanyLibAction(
    private val lib: MutableState<PartsLib>,
    private val mode: MutableState<PartsMode>,
) : () -> Unit {
    override fun invoke() {
        lib.value = PartsLib.Company
        mode.value = PartsMode.List
    }
}
