/*
 * Handler built for one team that makes it the selected team. Company-library quantity adjustments
 * read their team id from this selection.
 */
package cn.fennoren.jxkz.client.ui.me

import androidx.compose.runtime.MutableState

import cn.fennoren.jxkz.client.data.InventoryTeamDto

internal class SelectTeamAction(
    private val team: InventoryTeamDto,
    private val selectedTeam: MutableState<InventoryTeamDto?>,
) : () -> Unit {
    override fun invoke() {
        selectedTeam.value = team
    }
}
