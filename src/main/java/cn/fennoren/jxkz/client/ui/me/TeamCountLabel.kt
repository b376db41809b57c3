/*
 * Shows a team's name followed by its part count in parentheses. A null name shows as empty text.
 */
package cn.fennoren.jxkz.client.ui.me

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import cn.fennoren.jxkz.client.data.InventoryTeamDto

@Composable
internal fun TeamCountLabel(team: InventoryTeamDto) {
    Text("${team.name.orEmpty()}(${team.partCount})")
}
