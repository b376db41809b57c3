/*
 * Shows the redeem button's text inside a RowScope, switching to the in-progress wording whenever
 * the shared redeeming flag is true.
 */
package cn.fennoren.jxkz.client.ui.me

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class RedeemCodeButtonLabel(private val redeeming: MutableState<Boolean>) {
    @Composable
    operator fun androidx.compose.foundation.layout.RowScope.invoke() {
        Text(if (redeeming.value) "兑换中…" else "立即兑换")
    }
}
