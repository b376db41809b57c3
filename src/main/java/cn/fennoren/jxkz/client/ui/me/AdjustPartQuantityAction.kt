/*
 * Adds one to a part's stored quantity on the server. When the company library is shown it uses
 * the team endpoint, otherwise the user endpoint. The shared busy flag is held for the whole call.
 * The status text comes from the response or from the caught exception. On success it triggers the
 * shared reload with the same state holders, so the list shows the new count.
 */
package cn.fennoren.jxkz.client.ui.me

import androidx.compose.runtime.MutableState

import cn.fennoren.jxkz.client.data.AdjustUserPartQuantityRequest
import cn.fennoren.jxkz.client.data.AppContainer
import cn.fennoren.jxkz.client.data.InventoryTeamDto
import cn.fennoren.jxkz.client.data.UserPartDto
import cn.fennoren.jxkz.client.ui.common.NetworkFormatter

import kotlinx.coroutines.CoroutineScope

private class AdjustPartQuantityAction(
    private val container: AppContainer,
    private val id: String,
    private val busy: MutableState<Boolean>,
    private val lib: MutableState<PartsLib>,
    private val selectedTeam: MutableState<InventoryTeamDto?>,
    private val status: MutableState<String>,
    private val scope: CoroutineScope,
    private val teams: MutableState<List<InventoryTeamDto>>,
    private val parts: MutableState<List<UserPartDto>>,
) {
    /**
     * Must run in a coroutine. The finally block clears busy on every exit, including the early
     * return when no team id is available.
     */
    suspend fun adjust() {
        busy.value = true
        try {
            val result = if (lib.value == PartsLib.Company) {
                // Without a selected team (or its id) there is nothing to adjust.
                val teamId = selectedTeam.value?.id ?: return
                container.api().adjustTeamPart(
                    teamId,
                    id,
                    AdjustUserPartQuantityRequest(1),
                )
            } else {
                container.api().adjustUserPart(id, AdjustUserPartQuantityRequest(1))
            }
            // If a failed response carries no message, the status falls back to a fixed failure
            // text.
            status.value = if (result.success) "已 +1" else (result.message ?: "调整失败")
            if (result.success) reload(scope, container, busy, lib, status, teams, parts, selectedTeam)
        } catch (e: Exception) {
            status.value = NetworkFormatter.apiErrorMessage(e)
        } finally {
            busy.value = false
        }
    }
}
