package cn.fennoren.jxkz.client.ui.me

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import cn.fennoren.jxkz.client.data.AppContainer
import cn.fennoren.jxkz.client.data.CreateMembershipOrderRequest
import cn.fennoren.jxkz.client.data.HdStatusDto
import cn.fennoren.jxkz.client.data.MembershipLabels
import cn.fennoren.jxkz.client.data.MembershipPlanDto
import cn.fennoren.jxkz.client.data.MembershipStoreDto
import cn.fennoren.jxkz.client.data.RedeemVipCodeV2Request
import cn.fennoren.jxkz.client.ui.common.NetworkFormatter
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Membership screen: shows the current hd entitlement, buys a plan through Alipay or WeChat and
 * redeems codes. After a payment or a redemption succeeds, it fetches hdStatus again and passes
 * the result to onHdChanged, so the caller's hd stays current.
 */
@Composable
fun MeMembershipPage(
    container: AppContainer,
    hd: HdStatusDto?,
    onBack: () -> Unit,
    onHdChanged: (HdStatusDto?) -> Unit
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    var store by remember { mutableStateOf<MembershipStoreDto?>(null) }
    var loadMsg by remember { mutableStateOf("加载中…") }
    var selectedPlanIndex by remember { mutableIntStateOf(0) }
    var channel by remember { mutableIntStateOf(0) }
    var buyMsg by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var pendingOrder by remember { mutableStateOf<String?>(null) }
    var pendingHint by remember { mutableStateOf("") }
    var payType by remember { mutableIntStateOf(0) }
    var payContent by remember { mutableStateOf<String?>(null) }
    var redeemCode by remember { mutableStateOf("") }
    var redeemMsg by remember { mutableStateOf("") }
    var redeemBusy by remember { mutableStateOf(false) }

    fun reloadStore() {
        scope.launch {
            loadMsg = "加载中…"
            try {
                val r = container.api().membershipStore()
                if (r.success && r.data != null) {
                    store = r.data
                    loadMsg = ""
                    val enabled = (r.data.plans ?: emptyList()).filter { it.enabled }
                    // The index is reset only when enabled plans exist. With none, the old value
                    // is left, and the buy section shows the empty message instead.
                    if (enabled.isNotEmpty()) selectedPlanIndex = 0
                    // Alipay is preferred when both channels are on. With neither, 0 is a
                    // placeholder.
                    channel = when {
                        r.data.alipayAvailable -> 0
                        r.data.weChatAvailable -> 1
                        else -> 0
                    }
                } else {
                    // A null server message falls back to a generic failure text.
                    loadMsg = r.message ?: "加载会员套餐失败"
                }
            } catch (e: Throwable) {
                loadMsg = NetworkFormatter.apiErrorMessage(e)
            }
        }
    }

    LaunchedEffect(Unit) { reloadStore() }

    // Poll the pending order every 3 seconds until it is paid or replaced
    LaunchedEffect(pendingOrder) {
        val o = pendingOrder ?: return@LaunchedEffect
        // The effect is keyed on pendingOrder, so a new order cancels this loop and starts a fresh
        // one. Setting pendingOrder to null at payment success ends the loop, and the restarted
        // effect then returns at once.
        while (pendingOrder == o) {
            // The delay comes before the first query, so nothing is polled in the same instant the
            // order is created. Errors below are swallowed, so a network failure only costs one
            // round and polling goes on.
            delay(3000)
            try {
                val q = container.api().membershipOrderStatus(o)
                if (q.success && q.data != null) {
                    // A null server message keeps the previous hint rather than blanking it.
                    pendingHint = q.data.message ?: pendingHint
                    if (q.data.status == 1) {
                        pendingOrder = null
                        payContent = null
                        buyMsg = "支付成功，会员权益已更新。"
                        val hdResult = container.api().hdStatus()
                        // If the refresh fails, the caller keeps the old hd even though payment
                        // went through. A success with null data passes null on.
                        if (hdResult.success) {
                            onHdChanged(hdResult.data)
                        }
                    }
                }
            } catch (_: Throwable) {
            }
        }
    }

    MePageScaffold(title = "会员与激活", onBack = onBack) {
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            MeSectionCard {
                Text("高清权益", style = MaterialTheme.typography.titleSmall)
                MeInfoLine("是否会员", if (hd?.hasActiveVip == true) "是" else "否")
                MeInfoLine("到期时间", hd?.expireAt ?: "—")
                if (hd?.pendingVipPlanId != null) {
                    // A missing duration shows as 0 days.
                    MeInfoLine("待生效套餐", "${hd?.pendingVipPlanId} · ${hd?.pendingVipDurationDays ?: 0} 天")
                }
            }
            MeSectionCard {
                Text("购买高清会员", style = MaterialTheme.typography.titleSmall)
                when {
                    // A failed reload while a store is already loaded keeps showing the old plans,
                    // and loadMsg is not displayed.
                    loadMsg.isNotEmpty() && store == null -> {
                        Text(loadMsg, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    store != null -> {
                        // store is a delegated property and cannot be smart-cast, so it is read
                        // once into a local.
                        val s = store!!
                        val plans = (s.plans ?: emptyList()).filter { it.enabled }
                        if (plans.isEmpty()) {
                            Text("暂无可选套餐、。", color = MaterialTheme.colorScheme.onSurfaceVariant)
                        } else {
                            plans.forEachIndexed { idx, plan ->
                                PlanPickRow(
                                    plan = plan,
                                    selected = selectedPlanIndex == idx,
                                    onClick = { selectedPlanIndex = idx }
                                )
                            }
                            Spacer(Modifier.height(8.dp))
                            Text("支付渠道", style = MaterialTheme.typography.labelMedium)
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                FilterChip(
                                    selected = channel == 0,
                                    onClick = { channel = 0 },
                                    label = { Text("支付宝") },
                                    enabled = s.alipayAvailable
                                )
                                FilterChip(
                                    selected = channel == 1,
                                    onClick = { channel = 1 },
                                    label = { Text("微信") },
                                    enabled = s.weChatAvailable
                                )
                            }
                            if (!s.alipayAvailable && !s.weChatAvailable) {
                                Text("当前无可用支付渠道。", color = MaterialTheme.colorScheme.error)
                            }
                            // selectedPlanIndex indexes the enabled-only list and can outlive a
                            // reload that shrinks it. coerceIn clamps it, e.g. index 3 with 2
                            // plans becomes 1. plans is non-empty here, so lastIndex is at least
                            // 0.
                            val selPlan = plans.getOrNull(selectedPlanIndex.coerceIn(0, plans.lastIndex))
                            Button(
                                onClick = {
                                    if (selPlan == null) {
                                        buyMsg = "请选择套餐。"
                                        return@Button
                                    }
                                    scope.launch {
                                        busy = true
                                        buyMsg = ""
                                        // The old payment preview is cleared before the request,
                                        // so a failed order never leaves the previous order's
                                        // content on screen.
                                        payContent = null
                                        try {
                                            // Channel 0 maps to payType 1 (Alipay) and channel 1
                                            // maps to payType 2 (WeChat). payType is kept in state
                                            // because the hint at the payment preview depends on
                                            // it after this coroutine ends.
                                            val pt = if (channel == 0) 1 else 2
                                            payType = pt
                                            val r = container.api().createMembershipOrder(
                                                CreateMembershipOrderRequest(planId = selPlan.planId, payType = pt)
                                            )
                                            if (!r.success || r.data == null) {
                                                buyMsg = r.message ?: "创建订单失败"
                                                return@launch
                                            }
                                            val c = r.data.payContent
                                            // pendingOrder is set before any app is launched, so
                                            // polling starts even if the launch does nothing.
                                            pendingOrder = r.data.orderNo
                                            pendingHint = "请完成支付，支付完成后页面将自动刷新状态。"
                                            payContent = c
                                            // The payload format decides the launcher. Text
                                            // containing "_input_charset" is treated as an Alipay
                                            // order string. For WeChat, anything with "prepayid"
                                            // or anything that is not an http(s) URL is treated as
                                            // app parameters. Any other http(s) URL opens
                                            // externally. Anything else is only shown below for
                                            // copying.
                                            when {
                                                pt == 1 && c.contains("_input_charset") -> {
                                                    MembershipPayLauncher.launchAlipay(context.applicationContext, c)
                                                }
                                                pt == 2 && (
                                                    c.contains("prepayid") ||
                                                        (!c.startsWith("http://") && !c.startsWith("https://"))
                                                    ) -> {
                                                    MembershipPayLauncher.launchWechatOpen(context.applicationContext, c)
                                                }
                                                c.startsWith("http://") || c.startsWith("https://") -> {
                                                    MembershipPayLauncher.openExternalUrl(context.applicationContext, c)
                                                }
                                                else -> { }
                                            }
                                        } catch (e: Throwable) {
                                            buyMsg = NetworkFormatter.apiErrorMessage(e)
                                        } finally {
                                            busy = false
                                        }
                                    }
                                },
                                enabled = !busy && selPlan != null && (s.alipayAvailable || s.weChatAvailable),
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                Text(if (busy) "创建中…" else "创建订单并支付")
                            }
                            if (pendingOrder != null) {
                                Text(pendingHint, color = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                            val pc = payContent
                            if (pc != null) {
                                if (pc.contains("_input_charset")) {
                                    Text(
                                        "支付宝将根据服务端 param 跳转；若无反应请检查支付宝 App 是否已安装。",
                                        style = MaterialTheme.typography.labelSmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant
                                    )
                                }
                                if (payType == 2 && (pc.contains("prepayid") || !pc.startsWith("http"))) {
                                    Text(
                                        "微信将根据服务端 param 调起；若无反应请检查微信 App 或 OPEN_APP_ID 是否与服务端一致。",
                                        style = MaterialTheme.typography.labelSmall,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant
                                    )
                                }
                                Text("支付链接/参数摘要", style = MaterialTheme.typography.labelSmall)
                                // The preview is capped at 160 characters plus an ellipsis. The
                                // copy button below copies the full text.
                                Text(
                                    pc.take(160) + if (pc.length > 160) "…" else "",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    modifier = Modifier.padding(vertical = 4.dp)
                                )
                                OutlinedButton(
                                    onClick = {
                                        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                        cm.setPrimaryClip(ClipData.newPlainText("jxkz", pc))
                                    }
                                ) { Text("复制链接/参数") }
                            }
                            if (buyMsg.isNotEmpty()) Text(buyMsg, color = MaterialTheme.colorScheme.error)
                        }
                    }
                    else -> Text("加载中…")
                }
            }
            MeSectionCard {
                Text("会员兑换码", style = MaterialTheme.typography.titleSmall)
                Text(
                    "兑换码每个套餐不同，与站内购买一致：按指定档位与天数为您开通或顺延权益。",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // This notice appears only once the store has loaded. It checks every plan,
                // including disabled ones, for redeemCodeEnabled.
                store?.plans?.filter { it.redeemCodeEnabled }?.let { onlyRedeem ->
                    if (onlyRedeem.isEmpty()) {
                        Text(
                            "当前无开放兑换码的套餐。",
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
                OutlinedTextField(
                    value = redeemCode,
                    onValueChange = { redeemCode = it },
                    label = { Text("会员兑换码") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                Button(
                    onClick = {
                        if (redeemCode.isBlank()) {
                            redeemMsg = "请输入会员兑换码。"
                            return@Button
                        }
                        scope.launch {
                            redeemBusy = true
                            redeemMsg = ""
                            try {
                                // Only surrounding whitespace is trimmed. The code is otherwise
                                // sent as typed, and the field keeps it after success.
                                val r = container.api().redeemVipCodeV2(
                                    RedeemVipCodeV2Request(code = redeemCode.trim())
                                )
                                if (r.success && r.data != null) {
                                    redeemMsg = r.data.message ?: "兑换成功"
                                    // The entitlement is refreshed after redeem, the same way it
                                    // is after payment. A failed refresh leaves hd unchanged.
                                    val hdResult = container.api().hdStatus()
                                    if (hdResult.success) {
                                        onHdChanged(hdResult.data)
                                    }
                                } else {
                                    redeemMsg = r.message ?: "兑换失败"
                                }
                            } catch (e: Throwable) {
                                redeemMsg = NetworkFormatter.apiErrorMessage(e)
                            } finally {
                                redeemBusy = false
                            }
                        }
                    },
                    enabled = !redeemBusy && redeemCode.isNotBlank(),
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(if (redeemBusy) "提交中…" else "立即兑换")
                }
                if (redeemMsg.isNotEmpty()) {
                    Text(
                        redeemMsg,
                        color = if (redeemMsg.contains("成功")) {
                            MaterialTheme.colorScheme.primary
                        } else {
                            MaterialTheme.colorScheme.error
                        }
                    )
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * One selectable plan card. It shows the display name, falling back to the plan id or an empty
 * string, then the tier, the duration or permanent, and the price from priceCents.
 */
@Composable
private fun PlanPickRow(
    plan: MembershipPlanDto,
    selected: Boolean,
    onClick: () -> Unit
) {
    val border = if (selected) MaterialTheme.colorScheme.primary
    else MaterialTheme.colorScheme.outline.copy(alpha = 0.4f)
    Row(
        Modifier
            .fillMaxWidth()
            .padding(0.dp)
            .then(Modifier.fillMaxWidth()),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Surface(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
            color = if (selected) MaterialTheme.colorScheme.primaryContainer
            else MaterialTheme.colorScheme.surfaceVariant,
            border = BorderStroke(1.dp, border)
        ) {
            Row(
                Modifier
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f)) {
                    // displayName wins even when it is empty. The plan id is used only when
                    // displayName is null.
                    Text(plan.displayName ?: plan.planId.orEmpty(), style = MaterialTheme.typography.titleSmall)
                    Text(
                        "${MembershipLabels.tier(plan.tier)} · ${if (plan.isPermanent) "永久" else "${plan.durationDays} 天"}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                Text(
                    MembershipLabels.priceYuan(plan.priceCents),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.titleMedium
                )
            }
        }
    }
}
