/*
 * Renders one activation-code card with the code (a dash when blank), its status line, an optional
 * masked-code warning, the expiry time and, when present, the activation time, followed by a row
 * of buttons. The copy button is wired to CopyActivationCodeAction. When canActivate is true, an
 * activate button is wired to RedeemActivationClick. Both receive the caller's MutableState
 * holders rather than local state, so any change made to actionMsg, busyCode, status, items or
 * total is seen by the page that owns them. The card keeps no state of its own.
 */
package cn.fennoren.jxkz.client.ui.me

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.fennoren.jxkz.client.data.AppContainer
import cn.fennoren.jxkz.client.data.HdStatusDto
import cn.fennoren.jxkz.client.data.UploadRewardActivationCodeItemDto
import cn.fennoren.jxkz.client.ui.common.NetworkFormatter
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun MeAssetsPageCodeCard(
    code: String,
    item: UploadRewardActivationCodeItemDto,
    masked: Boolean,
    canActivate: Boolean,
    context: Context,
    actionMsg: MutableState<String>,
    busyCode: MutableState<String?>,
    scope: CoroutineScope,
    container: AppContainer,
    onHdChanged: (HdStatusDto?) -> Unit,
    status: MutableState<String>,
    items: MutableState<List<UploadRewardActivationCodeItemDto>>,
    total: MutableState<Int>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(text = code.ifBlank { "-" }, style = MaterialTheme.typography.titleMedium)
            Spacer(modifier = Modifier.height(4.dp))
            // The displayStatusText on the item takes precedence, and statusText(displayStatus) is
            // used only when that text is null.
            Text(
                text = item.displayStatusText ?: statusText(item.displayStatus),
                color = when (item.displayStatus) {
                    0 -> MaterialTheme.colorScheme.primary
                    1 -> MaterialTheme.colorScheme.onSurfaceVariant
                    else -> MaterialTheme.colorScheme.error
                },
                style = MaterialTheme.typography.labelLarge,
            )
            // A masked code gets this warning, and the copy button below is disabled for it as
            // well.
            if (masked) {
                Text(
                    text = "历史密文不可还原，请联系客服或重新获取",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Text(
                text = "有效期至 ${NetworkFormatter.utcToLocal(item.validUntilUtc)}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // The activation line appears only when redeemedAtUtc is non-null and not blank, so a
            // blank value is skipped rather than formatted.
            item.redeemedAtUtc?.takeIf { it.isNotBlank() }?.let { redeemedAt ->
                Text(
                    text = "激活于 ${NetworkFormatter.utcToLocal(redeemedAt)}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
    Spacer(modifier = Modifier.height(10.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Copying needs a non-blank code that is not masked, so the dash shown for a blank code
        // can never be copied.
        OutlinedButton(
            onClick = CopyActivationCodeAction(code, masked, context, actionMsg),
            modifier = Modifier.weight(1f),
            enabled = code.isNotBlank() && !masked,
        ) {
            Text("复制")
        }
        // Without canActivate the activate button is left out, and the copy button fills the row
        // through its weight.
        if (canActivate) {
            // busyCode is shared, so a running redeem disables every activate button; only the
            // card whose code matches shows the busy label.
            Button(
                onClick = RedeemActivationClick(scope, code, container, onHdChanged, busyCode, actionMsg, status, items, total),
                modifier = Modifier.weight(1f),
                enabled = busyCode.value == null,
            ) {
                RedeemButtonLabel(code, busyCode)
            }
        }
    }
}
