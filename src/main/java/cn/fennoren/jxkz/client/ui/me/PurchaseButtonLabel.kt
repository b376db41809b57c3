/*
 * Button label showing an in-progress text while the shared creating flag is true, and the
 * open-now text otherwise.
 */
package cn.fennoren.jxkz.client.ui.me

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun RowScope.PurchaseButtonLabel(creatingState: MutableState<Boolean>) {
    Text(if (creatingState.value) "下单中…" else "立即开通")
}
