/*
 * Suspending task that deletes one part through the user endpoint, writes the outcome to status
 * and reloads the lists only on success, with busy set for the whole call and cleared on every
 * exit.
 */
package cn.fennoren.jxkz.client.ui.me

import cn.fennoren.jxkz.client.data.InventoryTeamDto
import cn.fennoren.jxkz.client.data.UserPartDto
import cn.fennoren.jxkz.client.ui.common.NetworkFormatter

internal suspend fun deletePartTask(
    container: cn.fennoren.jxkz.client.data.AppContainer,
    id: String,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    status: androidx.compose.runtime.MutableState<String>,
    scope: kotlinx.coroutines.CoroutineScope,
    lib: androidx.compose.runtime.MutableState<PartsLib>,
    teams: androidx.compose.runtime.MutableState<List<InventoryTeamDto>>,
    parts: androidx.compose.runtime.MutableState<List<UserPartDto>>,
    selectedTeam: androidx.compose.runtime.MutableState<InventoryTeamDto?>,
) {
    busy.value = true
    try {
        // Unlike the decrement tasks, lib is not checked here, so the user part endpoint is called
        // even in the company library.
        val r = container.api().deleteUserPart(id)
        // A failed response shows the server's message, or the fallback text when it is null.
        status.value = if (r.success) "已删除" else (r.message ?: "删除失败")
        if (r.success) reload(scope, container, busy, lib, status, teams, parts, selectedTeam)
    } catch (e: Exception) {
        // Thrown errors become status text, and the finally still resets busy.
        status.value = NetworkFormatter.apiErrorMessage(e)
    } finally {
        busy.value = false
    }
}
