/*
 * Closes the create-team dialog by setting its open flag to false.
 */
package cn.fennoren.jxkz.client.ui.me

import androidx.compose.runtime.MutableState

internal class MePartsPageDismissCreateTeam(
    private val createTeamOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        createTeamOpen.value = false
    }
}
