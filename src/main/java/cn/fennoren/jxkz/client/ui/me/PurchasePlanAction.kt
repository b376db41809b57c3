/*
 * Click handler that creates a membership order for the selected plan and channel and writes the
 * result into shared Compose states. It reads the plan index and channel at click time, then
 * launches a coroutine that clears earlier results, calls the API and fills in the message, order
 * id, presentation and pay content. A redirect presentation opens the pay content at once. The
 * creating flag stays raised for the whole request and is lowered in finally.
 */
package cn.fennoren.jxkz.client.ui.me

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.fennoren.jxkz.client.data.AppContainer
import cn.fennoren.jxkz.client.data.CreateMembershipOrderRequest
import cn.fennoren.jxkz.client.data.MembershipLabels
import cn.fennoren.jxkz.client.data.MembershipPlanDto
import cn.fennoren.jxkz.client.ui.common.NetworkFormatter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class PurchasePlanAction(
    private val plans: List<MembershipPlanDto>,
    private val scope: CoroutineScope,
    private val selectedPlanIndexState: MutableIntState,
    private val container: AppContainer,
    private val creatingState: MutableState<Boolean>,
    private val purchaseMsgState: MutableState<String>,
    private val pendingOrderIdState: MutableState<String?>,
    private val payContentState: MutableState<String?>,
    private val channelState: MutableIntState,
    private val pendingMsgState: MutableState<String>,
    private val payPresentationState: MutableIntState,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        // Returns without sending a request if the index is out of range or the plan has no
        // non-blank id.
        val plan = plans.getOrNull(selectedPlanIndexState.intValue) ?: return
        val planId = plan.planId?.takeIf { it.isNotBlank() } ?: return
        scope.launch {
            // Clearing the old order id and pay content first keeps a previous order's details
            // from showing beside a new failure.
            creatingState.value = true
            purchaseMsgState.value = ""
            pendingOrderIdState.value = null
            payContentState.value = null
            try {
                val r = container.api().createMembershipOrder(
                    CreateMembershipOrderRequest(planId, channelState.intValue)
                )
                if (r.success && r.data != null) {
                    val d = r.data
                    purchaseMsgState.value = d.message ?: "订单已创建"
                    pendingOrderIdState.value = d.orderId
                    // Unlike purchaseMsg, a null message stays empty here instead of falling back
                    // to the default text.
                    pendingMsgState.value = d.message.orEmpty()
                    payPresentationState.intValue = d.presentation
                    payContentState.value = d.payContent
                    // 展示方式 3：直接打开支付链接
                    if (d.presentation == MembershipLabels.PresentationRedirect && !d.payContent.isNullOrBlank()) {
                        // If no app takes the link, payContent stays set.
                        val c = d.payContent
                        // Web links go to a browser; any other content goes to WeChat when the
                        // order channel is WeChat, and to Alipay otherwise.
                        when {
                            c.startsWith("http://") || c.startsWith("https://") -> MembershipPayLauncher.openExternalUrl(context, c)
                            d.channel == MembershipLabels.ChannelWeChat -> MembershipPayLauncher.launchWechatOpen(context, c)
                            else -> MembershipPayLauncher.launchAlipay(context, c)
                        }
                    }
                } else {
                    purchaseMsgState.value = r.message ?: "下单失败"
                }
            } catch (e: Exception) {
                // Thrown errors are turned into a readable message through apiErrorMessage instead
                // of leaving the coroutine.
                purchaseMsgState.value = NetworkFormatter.apiErrorMessage(e)
            } finally {
                creatingState.value = false
            }
        }
    }
}
