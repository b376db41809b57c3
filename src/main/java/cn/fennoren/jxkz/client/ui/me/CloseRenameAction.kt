/*
 * Closes the rename dialog by setting its shared open flag to false.
 */
package cn.fennoren.jxkz.client.ui.me

import androidx.compose.runtime.MutableState

internal class CloseRenameAction(
    private val renameOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { renameOpen.value = false }
}
