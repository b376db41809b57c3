/*
 * Click handler that launches deletePartTask for one part in the given coroutine scope, passing
 * along the shared UI state holders so the task can set the busy flag, the status text and the
 * reloaded lists.
 */
package cn.fennoren.jxkz.client.ui.me

import cn.fennoren.jxkz.client.data.InventoryTeamDto
import cn.fennoren.jxkz.client.data.UserPartDto
import kotlinx.coroutines.launch

internal class DeletePartClick(
    private val part: UserPartDto,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val container: cn.fennoren.jxkz.client.data.AppContainer,
    private val busy: androidx.compose.runtime.MutableState<Boolean>,
    private val status: androidx.compose.runtime.MutableState<String>,
    private val lib: androidx.compose.runtime.MutableState<PartsLib>,
    private val teams: androidx.compose.runtime.MutableState<List<InventoryTeamDto>>,
    private val parts: androidx.compose.runtime.MutableState<List<UserPartDto>>,
    private val selectedTeam: androidx.compose.runtime.MutableState<InventoryTeamDto?>,
) : Function0<Unit> {
    override fun invoke() {
        // A part with a null id is ignored, so nothing is launched.
        val id = part.id ?: return
        // deletePartTask takes its parameters in a different order than the decrement tasks, so
        // the arguments here follow that order.
        this.scope.launch { deletePartTask(container, id, busy, status, scope, lib, teams, parts, selectedTeam) }
    }
}
