/*
 * Clears the team name before setting the open flag, so a name typed earlier is not shown again.
 */
package cn.fennoren.jxkz.client.ui.me

import androidx.compose.runtime.MutableState

internal class OpenCreateTeamAction(
    private val teamName: MutableState<String>,
    private val createTeamOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        teamName.value = ""
        createTeamOpen.value = true
    }
}
