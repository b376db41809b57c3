/*
 * Click handler that launches decrementPartTask for one part in the given coroutine scope, passing
 * along the shared UI state holders so the task can set the busy flag, the status text and the
 * reloaded lists.
 */
package cn.fennoren.jxkz.client.ui.me

import cn.fennoren.jxkz.client.data.InventoryTeamDto
import cn.fennoren.jxkz.client.data.UserPartDto
import kotlinx.coroutines.launch

internal class DecrementPartClick(
    private val part: UserPartDto,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val container: cn.fennoren.jxkz.client.data.AppContainer,
    private val busy: androidx.compose.runtime.MutableState<Boolean>,
    private val lib: androidx.compose.runtime.MutableState<PartsLib>,
    private val selectedTeam: androidx.compose.runtime.MutableState<InventoryTeamDto?>,
    private val status: androidx.compose.runtime.MutableState<String>,
    private val teams: androidx.compose.runtime.MutableState<List<InventoryTeamDto>>,
    private val parts: androidx.compose.runtime.MutableState<List<UserPartDto>>,
) : Function0<Unit> {
    override fun invoke() {
        // A part with a null id is ignored, so nothing is launched and no state changes.
        val id = part.id ?: return
        // launch returns at once, so the click finishes before the request does.
        this.scope.launch { decrementPartTask(container, id, busy, lib, selectedTeam, status, scope, teams, parts) }
    }
}
