/*
 * Stores the edited team name, keeping at most its first 80 characters, so longer input is cut.
 */
package cn.fennoren.jxkz.client.ui.me

import androidx.compose.runtime.MutableState

internal class MePartsPageTeamNameChange(
    private val teamName: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        teamName.value = text.take(80)
    }
}
