/*
 * Renders the membership purchase section of a Compose column from the state holders passed in by
 * the caller. Reading each holder's value during composition makes the section redraw when another
 * part of the program updates it. The store DTO is narrowed to its enabled plans, and the plan and
 * channel indices pick from that list. The purchase button passes all of that state to
 * PurchasePlanAction. Once pendingOrderId is set, a waiting area appears with an optional QR code
 * and a refresh button that hands order checking to PendingOrderPoller.
 */
package cn.fennoren.jxkz.client.ui.me

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.fennoren.jxkz.client.data.AppContainer
import cn.fennoren.jxkz.client.data.HdStatusDto
import cn.fennoren.jxkz.client.data.MembershipLabels
import cn.fennoren.jxkz.client.data.MembershipStoreDto
import kotlinx.coroutines.CoroutineScope

/**
 * Keeps no state of its own: every field is a holder owned and shared by the caller, so writes
 * made by the action objects show up in both places. invoke is called as a composable with the
 * caller's ColumnScope.
 */
internal class MembershipColumnContent(
    private val loadMsg: MutableState<String>,
    private val store: MutableState<MembershipStoreDto?>,
    private val selectedPlanIndex: MutableIntState,
    private val channel: MutableIntState,
    private val creating: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val purchaseMsg: MutableState<String>,
    private val pendingOrderId: MutableState<String?>,
    private val payContent: MutableState<String?>,
    private val pendingMsg: MutableState<String>,
    private val payPresentation: MutableIntState,
    private val context: Context,
    private val onHdChanged: (HdStatusDto?) -> Unit,
) {

    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // Adds children straight into the caller's column, so each Text and Spacer stacks
        // vertically there rather than in a new layout.
        with(columnScope) {
            Text(
                "开通会员",
                style = MaterialTheme.typography.titleSmall,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                "普通会员：可打开维修图纸 · 高级会员：含普通权益 + AI 自动分析",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )

            // The message is styled as an error only when no store has loaded; once a DTO exists,
            // the same message is shown as plain status.
            if (loadMsg.value.isNotBlank()) {
                MeStatusLine(loadMsg.value, isError = store.value == null)
            }

            // When the store is null, nothing below this point is drawn, so only the header and
            // the load message remain.
            store.value?.let { dto ->
                dto.statusHint?.takeIf { it.isNotBlank() }?.let { hint ->
                    MeStatusLine(hint, isError = true)
                }

                val rawPlans = dto.plans ?: emptyList()
                // All indices below refer to this filtered list, not rawPlans: with rawPlans [A
                // disabled, B, C], index 0 means B. PurchasePlanAction receives the same filtered
                // list, so the highlighted row and the plan it buys agree.
                val plans = rawPlans.filter { it.enabled }

                if (dto.purchaseEnabled && plans.isNotEmpty()) {
                    Spacer(Modifier.height(10.dp))
                    Text("选择套餐", style = MaterialTheme.typography.labelLarge)
                    Spacer(Modifier.height(6.dp))
                    plans.forEachIndexed { index, plan ->
                        PlanPickRow(
                            plan = plan,
                            selected = index == selectedPlanIndex.intValue,
                            onClick = SelectPlanAction(index, selectedPlanIndex),
                        )
                        Spacer(Modifier.height(6.dp))
                    }

                    // getOrNull covers an index left out of range, for example after the plan list
                    // shrinks; in that case the price and description are simply not shown.
                    val selected = plans.getOrNull(selectedPlanIndex.intValue)
                    if (selected != null) {
                        Text(
                            MembershipLabels.priceYuan(selected.priceCents),
                            style = MaterialTheme.typography.headlineMedium,
                            color = MaterialTheme.colorScheme.primary,
                        )
                        selected.description?.takeIf { it.isNotBlank() }?.let {
                            Text(
                                it,
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }

                    Spacer(Modifier.height(10.dp))
                    Text("支付方式", style = MaterialTheme.typography.labelLarge)
                    Spacer(Modifier.height(6.dp))
                    // Channel codes are fixed at 0 and 1, and only available channels get a chip.
                    // A chip is selected when its code equals channel.intValue, so a stored code
                    // whose channel is now missing leaves no chip highlighted.
                    val channels = buildList {
                        if (dto.alipayAvailable) add(0 to "支付宝")
                        if (dto.weChatAvailable) add(1 to "微信支付")
                    }
                    MeChipRow(
                        items = channels.map { (idx, label) -> (channel.intValue == idx) to label },
                        onClick = ChannelSelectAction(channels, channel),
                    )
                    // With neither channel available the chip row is empty, and this message
                    // points the user to activation codes instead.
                    if (!dto.alipayAvailable && !dto.weChatAvailable) {
                        MeStatusLine(
                            "支付通道暂未就绪，请使用激活码兑换。",
                            isError = true,
                        )
                    }

                    Spacer(Modifier.height(10.dp))
                    // The button is enabled only while no order is being created and at least one
                    // channel exists. The same creating holder is passed to PurchasePlanAction.
                    val canBuy = !creating.value &&
                        (dto.alipayAvailable || dto.weChatAvailable)
                    Button(
                        onClick = PurchasePlanAction(
                            plans, scope, selectedPlanIndex, container, creating, purchaseMsg, pendingOrderId,
                            payContent, channel, pendingMsg, payPresentation, context,
                        ),
                        modifier = Modifier.fillMaxWidth(),
                        enabled = canBuy,
                        shape = RoundedCornerShape(10.dp),
                    ) {
                        // The label reads creating, so its text can change while an order is being
                        // created.
                        PurchaseButtonLabel(creating)
                    }
                    // Drawn on every pass, even when purchaseMsg is empty.
                    MeStatusLine(purchaseMsg.value)

                    // The waiting area depends only on a pending order id existing, not on the
                    // chosen channel or presentation.
                    if (pendingOrderId.value != null) {
                        Spacer(Modifier.height(8.dp))
                        Text(
                            pendingMsg.value.ifBlank { "等待支付…" },
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // Presentation 2 shows the payment content as a QR code
                        if (payPresentation.intValue == MembershipLabels.PresentationQr) {
                            val qr = payContent.value
                            // No image is drawn for null or blank content, even in QR
                            // presentation.
                            if (!qr.isNullOrBlank()) {
                                Spacer(Modifier.height(8.dp))
                                Column(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                ) {
                                    PaymentQrImage(content = qr)
                                    Spacer(Modifier.height(6.dp))
                                    Text(
                                        "请使用手机扫码支付，成功后将自动刷新。",
                                        style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    )
                                }
                            }
                        }
                        Spacer(Modifier.height(8.dp))
                        // The poller also gets onHdChanged, so the outcome of a status check can
                        // be reported back to the caller along with the message holders.
                        OutlinedButton(
                            onClick = PendingOrderPoller(
                                scope, pendingOrderId, container, onHdChanged, pendingMsg, payContent, purchaseMsg,
                            ),
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Text("刷新状态")
                        }
                    }
                } else {
                    // Reached when purchasing is off or no plan is enabled. A non-blank statusHint
                    // appears a second time here as normal status; otherwise the fixed fallback
                    // text is shown.
                    MeStatusLine(
                        dto.statusHint?.takeIf { it.isNotBlank() }
                            ?: "在线开通暂未开放，可使用下方激活码兑换。",
                    )
                }
            }
        }
    }
}
