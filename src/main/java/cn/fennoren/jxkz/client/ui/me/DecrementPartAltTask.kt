/*
 * Suspending task that lowers a part's quantity by one on the server, picking the personal or team
 * endpoint from the current library, then writes the outcome to status and reloads on success.
 * busy stays true for the whole request and is reset on every exit path.
 */
package cn.fennoren.jxkz.client.ui.me

import cn.fennoren.jxkz.client.data.AdjustUserPartQuantityRequest
import cn.fennoren.jxkz.client.data.InventoryTeamDto
import cn.fennoren.jxkz.client.data.UserPartDto
import cn.fennoren.jxkz.client.ui.common.NetworkFormatter

internal suspend fun decrementPartAltTask(
    container: cn.fennoren.jxkz.client.data.AppContainer,
    id: String,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    lib: androidx.compose.runtime.MutableState<PartsLib>,
    selectedTeam: androidx.compose.runtime.MutableState<InventoryTeamDto?>,
    status: androidx.compose.runtime.MutableState<String>,
    scope: kotlinx.coroutines.CoroutineScope,
    teams: androidx.compose.runtime.MutableState<List<InventoryTeamDto>>,
    parts: androidx.compose.runtime.MutableState<List<UserPartDto>>,
) {
    // Set before the try, so the finally below always clears it again.
    busy.value = true
    try {
        val r =
            if (lib.value != PartsLib.Company) {
                // Every library value except Company goes to the user's own part endpoint, built
                // with -1.
                container.api().adjustUserPart(id, AdjustUserPartQuantityRequest(-1))
            } else {
                // company library: adjust the stock of the selected team
                val team = selectedTeam.value ?: return
                val tid = team.id ?: return
                container.api().adjustTeamPart(tid, id, AdjustUserPartQuantityRequest(-1))
            }
        // A failed response shows the server's message, or the fixed fallback text when that
        // message is null.
        status.value = if (r.success) "已 −1" else (r.message ?: "调整失败")
        // Lists are reloaded only after a successful change; a failure keeps the current data on
        // screen.
        if (r.success) reload(scope, container, busy, lib, status, teams, parts, selectedTeam)
    } catch (e: Exception) {
        // Thrown errors are turned into readable status text rather than reaching the coroutine
        // scope.
        status.value = NetworkFormatter.apiErrorMessage(e)
    } finally {
        busy.value = false
    }
}
