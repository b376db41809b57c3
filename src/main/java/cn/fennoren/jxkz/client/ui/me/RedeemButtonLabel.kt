package cn.fennoren.jxkz.client.ui.me

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Label of the redeem button; shows progress while this code is being redeemed.
 */
@Composable
internal fun RowScope.RedeemButtonLabel(
    code: String,
    busyCode: MutableState<String?>,
) {
    // A null busyCode never equals a code, so every row shows the idle label.
    Text(if (busyCode.value == code) "兑换中…" else "立即激活")
}
