/*
 * Click handler that writes its fixed plan index into the shared selection state.
 */
package cn.fennoren.jxkz.client.ui.me

import androidx.compose.runtime.MutableIntState

class SelectPlanAction(
    private val index: Int,
    private val selectedPlanIndexState: MutableIntState
) : () -> Unit {
    override fun invoke() {
        selectedPlanIndexState.intValue = index
    }
}
