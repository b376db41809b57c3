/*
 * Renders the activation-code redemption section as a composable that emits straight into the
 * caller's column. The caller passes in shared state holders for the entered code, the in-progress
 * flag, both messages, the store data, and the plan and channel selections. The text field filters
 * input through MembershipCodeFilter. The button hands every holder to RedeemCodeClick, so
 * redemption results reach the screen only through those holders and onHdChanged. On each
 * recomposition, the values of store and hd decide whether the entry form or a not-open notice
 * appears.
 */
package cn.fennoren.jxkz.client.ui.me

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.fennoren.jxkz.client.data.AppContainer
import cn.fennoren.jxkz.client.data.HdStatusDto
import cn.fennoren.jxkz.client.data.MembershipStoreDto
import kotlinx.coroutines.CoroutineScope

/**
 * The caller owns every state holder here, and this class keeps no state of its own, so anything
 * written to them is also seen by other UI that reads the same holders.
 */
internal class MeMembershipActivationContent(
    private val hd: HdStatusDto?,
    private val store: MutableState<MembershipStoreDto?>,
    private val code: MutableState<String>,
    private val redeeming: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val redeemMsg: MutableState<String>,
    private val container: AppContainer,
    private val onHdChanged: (HdStatusDto?) -> Unit,
    private val loadMsg: MutableState<String>,
    private val selectedPlanIndex: MutableIntState,
    private val channel: MutableIntState,
) {

    /**
     * columnScope goes unused. Everything is emitted into the caller's column.
     */
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Text(text = ("激活码兑换"), style = androidx.compose.material3.MaterialTheme.typography.titleSmall)
        Spacer(modifier = Modifier.height(6.dp))
        Text(
            text = "输入 12 位激活码，兑换普通/高级会员（含 7 天体验卡）。",
            style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
            color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant,
        )
        
        // 检查激活码兑换是否启用
        val activationEnabled = store.value?.let { it.activationRedeemEnabled } == true || 
            hd?.let { it.hdPaidUnlockEnabled } == true
        
        // The form shows when either flag is true, or when store is still null. For example, a
        // loaded store with activationRedeemEnabled false, plus a null hd or hdPaidUnlockEnabled
        // false, shows the notice instead.
        if (activationEnabled || store.value == null) {
            // 商店数据为空时默认显示兑换入口
            Spacer(modifier = Modifier.height(10.dp))
            OutlinedTextField(
                value = code.value,
                onValueChange = MembershipCodeFilter(code),
                label = { Text("激活码") },
                placeholder = { Text("12 位兑换码") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // The `== false` comparison means the warning appears only when hd is non-null and the
            // flag is explicitly false. A null hd shows neither trial line.
            if (hd?.let { it.canRedeemBasicTrial } == false) {
                MeStatusLine("7 天普通会员体验已使用（每账号限兑 1 次）", isError = true)
            }
            if (hd?.let { it.canRedeemPremiumTrial } == false) {
                MeStatusLine("7 天高级会员体验已使用（每账号限兑 1 次）", isError = true)
            }
            Spacer(modifier = Modifier.height(10.dp))
            // The button is disabled whenever redeeming.value is true, so taps cannot start
            // another redemption while that flag is set; the label reads the same flag.
            Button(
                onClick = RedeemCodeClick(
                    scope = scope,
                    code = code,
                    redeemMsg = redeemMsg,
                    container = container,
                    onHdChanged = onHdChanged,
                    redeeming = redeeming,
                    loadMsg = loadMsg,
                    store = store,
                    selectedPlanIndex = selectedPlanIndex,
                    channel = channel
                ),
                enabled = !redeeming.value,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
                content = { with(RedeemCodeButtonLabel(redeeming)) { invoke() } },
            )
            // This reads redeemMsg on every recomposition, so whatever the click handler writes
            // there shows below the button.
            MeStatusLine(redeemMsg.value)
        } else {
            // 激活码兑换未开放提示
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = "激活码兑换暂未开放。请管理员在管理端「会员与激活」中开启。",
                style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
                color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
