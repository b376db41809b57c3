/*
 * Handles the create-team action. It trims the typed name and rejects a blank one. Otherwise it
 * launches a coroutine that calls createInventoryTeam and writes the outcome into the shared
 * Compose states: the busy flag, dialog flag, selection, library, lists and status message.
 */
package cn.fennoren.jxkz.client.ui.me

import androidx.compose.runtime.MutableState

import cn.fennoren.jxkz.client.data.AppContainer
import cn.fennoren.jxkz.client.data.CreateInventoryTeamRequest
import cn.fennoren.jxkz.client.data.InventoryTeamDto
import cn.fennoren.jxkz.client.data.UserPartDto
import cn.fennoren.jxkz.client.ui.common.NetworkFormatter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MePartsPageCreateTeamClick(
    private val scope: CoroutineScope,
    private val teamName: MutableState<String>,
    private val status: MutableState<String>,
    private val container: AppContainer,
    private val busy: MutableState<Boolean>,
    private val createTeamOpen: MutableState<Boolean>,
    private val selectedTeam: MutableState<InventoryTeamDto?>,
    private val lib: MutableState<PartsLib>,
    private val teams: MutableState<List<InventoryTeamDto>>,
    private val parts: MutableState<List<UserPartDto>>,
) : () -> Unit {
    override fun invoke() {
        val name = teamName.value.trim()
        // A name made only of spaces trims to empty and stops here without any network call.
        if (name.isEmpty()) {
            status.value = "名称不能为空"
            return
        }
        scope.launch {
            busy.value = true
            try {
                val r = container.api().createInventoryTeam(CreateInventoryTeamRequest(name))
                // Success needs both the flag and non-null data; a success with null data goes to
                // the failure message branch.
                if (r.success && r.data != null) {
                    createTeamOpen.value = false
                    selectedTeam.value = r.data
                    lib.value = PartsLib.Company
                    // The new team is selected and the library switched to Company before reload
                    // is given those same states.
                    reload(scope, container, busy, lib, status, teams, parts, selectedTeam)
                    status.value = "已创建公司库「${r.data.name ?: ""}」"
                } else {
                    status.value = r.message ?: "创建公司库失败"
                }
            } catch (e: Exception) {
                status.value = NetworkFormatter.apiErrorMessage(e)
            } finally {
                // Busy is cleared here on success, on API failure and on a thrown exception alike.
                busy.value = false
            }
        }
    }
}
