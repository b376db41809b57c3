/*
 * Wraps the shared reload function as a no-argument handler. It captures the coroutine scope and
 * every state holder reload needs. These are passed in the same order AdjustPartQuantityAction
 * uses after a successful adjustment, so both paths refresh the same teams, parts, selection and
 * status.
 */
package cn.fennoren.jxkz.client.ui.me

import androidx.compose.runtime.MutableState

import cn.fennoren.jxkz.client.data.AppContainer
import cn.fennoren.jxkz.client.data.InventoryTeamDto
import cn.fennoren.jxkz.client.data.UserPartDto

import kotlinx.coroutines.CoroutineScope

internal class ReloadPartsAction(
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val busy: MutableState<Boolean>,
    private val lib: MutableState<PartsLib>,
    private val status: MutableState<String>,
    private val teams: MutableState<List<InventoryTeamDto>>,
    private val parts: MutableState<List<UserPartDto>>,
    private val selectedTeam: MutableState<InventoryTeamDto?>,
) : () -> Unit {
    override fun invoke() {
        reload(scope, container, busy, lib, status, teams, parts, selectedTeam)
    }
}
