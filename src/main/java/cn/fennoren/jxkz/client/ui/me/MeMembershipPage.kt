/*
 * Builds the membership screen, where the user can see their current status, pick a plan and a
 * payment channel, buy, and enter a redeem code. All screen state is remembered in
 * MeMembershipPage and handed to the section builders, reloadStore and PendingOrderPoller, so they
 * read and write the same state objects. The store loads once when the page enters composition. A
 * polling loop keyed on the pending order id runs while an order waits. PlanPickRow draws one
 * selectable plan.
 */
package cn.fennoren.jxkz.client.ui.me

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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import cn.fennoren.jxkz.client.data.AppContainer
import cn.fennoren.jxkz.client.data.HdStatusDto
import cn.fennoren.jxkz.client.data.MembershipLabels
import cn.fennoren.jxkz.client.data.MembershipPlanDto
import cn.fennoren.jxkz.client.data.MembershipStoreDto
import cn.fennoren.jxkz.client.ui.common.NetworkFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The caller owns the status `hd` and gets updates through onHdChanged. Everything else is local
 * state, so it is lost when the page leaves composition.
 */
@Composable
fun MeMembershipPage(
    container: AppContainer,
    hd: HdStatusDto?,
    onBack: () -> Unit,
    onHdChanged: (HdStatusDto?) -> Unit
) {
    // Coroutines launched on this scope are cancelled when the page leaves composition, including
    // the store load.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // `store` stays null until the first successful load, and loadMsg is cleared at that point, so
    // an empty loadMsg means the store is loaded.
    val store = remember { mutableStateOf<MembershipStoreDto?>(null) }
    val loadMsg = remember { mutableStateOf("加载中…") }
    val selectedPlanIndex = remember { mutableIntStateOf(0) }
    // Alipay is only a starting value; reloadStore picks the real channel from what the store
    // reports.
    val channel = remember { mutableIntStateOf(MembershipLabels.ChannelAlipay) }
    val creating = remember { mutableStateOf(false) }
    val purchaseMsg = remember { mutableStateOf("") }
    // A non-null id means an order is waiting for payment. It keys the polling effect below, so
    // changing it restarts or stops polling.
    val pendingOrderId = remember { mutableStateOf<String?>(null) }
    val payContent = remember { mutableStateOf<String?>(null) }
    val pendingMsg = remember { mutableStateOf("") }
    val payPresentation = remember { mutableIntStateOf(0) }
    val redeemCode = remember { mutableStateOf("") }
    val redeemMsg = remember { mutableStateOf("") }
    val redeeming = remember { mutableStateOf(false) }

    // reloadStore launches on `scope` and returns at once, so this effect finishes immediately and
    // the load's lifetime follows `scope`.
    LaunchedEffect(Unit) { reloadStore(scope, loadMsg, container, store, selectedPlanIndex, channel) }

    // Poll the pending order every 3 seconds until it is paid or replaced
    LaunchedEffect(pendingOrderId.value) {
        // No pending order means nothing to poll, and the effect ends here.
        val o = pendingOrderId.value ?: return@LaunchedEffect
        // The effect is keyed on the order id, so a new order cancels this loop and starts a fresh
        // one, and a paid order (id cleared) ends it. The delay comes before the first query.
        while (pendingOrderId.value == o) {
            delay(3000)
            // A fresh poller is built and invoked on each tick. The loop condition is checked
            // again after it, so if that call clears or changes pendingOrderId, polling stops.
            PendingOrderPoller(scope, pendingOrderId, container, onHdChanged, pendingMsg, payContent, purchaseMsg)()
        }
    }

    MePageScaffold(title = "会员与激活", onBack = onBack) {
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            MeSectionCard { MembershipStatus(hd) }
            MeSectionCard {
                // Each content builder returns a function that is applied to the card's receiver
                // via (this).
                MembershipColumnContent(
                    loadMsg, store, selectedPlanIndex, channel, creating, scope, container, purchaseMsg,
                    pendingOrderId, payContent, pendingMsg, payPresentation, context, onHdChanged,
                )(this)
            }
            MeSectionCard {
                // Activation gets the same loadMsg, selectedPlanIndex, channel and store objects
                // as the plan section, so changes there show up in both sections.
                MeMembershipActivationContent(
                    hd, store, redeemCode, redeeming, scope, redeemMsg, container, onHdChanged, loadMsg,
                    selectedPlanIndex, channel,
                )(this)
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Loads the store's plans and channels. The plan index is reset only when enabled plans exist,
 * and Alipay is preferred when both channels are on.
 */
internal fun reloadStore(
    scope: CoroutineScope,
    loadMsg: MutableState<String>,
    container: AppContainer,
    store: MutableState<MembershipStoreDto?>,
    selectedPlanIndex: MutableIntState,
    channel: MutableIntState,
) {
    // Every outcome ends in loadMsg: cleared on success, set to a message on failure or error.
    scope.launch {
        loadMsg.value = "加载中…"
        try {
            val r = container.api().membershipStore()
            if (r.success && r.data != null) {
                store.value = r.data
                loadMsg.value = ""
                // Null plans count as an empty list. Index 0 is the first plan in the list, which
                // is not necessarily an enabled one.
                if ((r.data.plans ?: emptyList()).any { it.enabled }) selectedPlanIndex.intValue = 0
                // With Alipay off and WeChat on, WeChat is chosen. With both off, the channel
                // still falls back to Alipay.
                channel.intValue = if (!r.data.alipayAvailable && r.data.weChatAvailable) MembershipLabels.ChannelWeChat else MembershipLabels.ChannelAlipay
            } else {
                // On failure the previous store value is left in place, so plans loaded earlier
                // stay visible.
                loadMsg.value = r.message ?: "加载会员套餐失败"
            }
        } catch (e: Throwable) {
            // Any thrown error becomes user-facing text through NetworkFormatter, and store is not
            // changed.
            loadMsg.value = NetworkFormatter.apiErrorMessage(e)
        }
    }
}

@Composable
internal fun PlanPickRow(
    plan: MembershipPlanDto,
    selected: Boolean,
    onClick: () -> Unit
) {
    // The selected row gets a full primary border; the others get the outline colour at 40% alpha.
    val border = if (selected) MaterialTheme.colorScheme.primary
    else MaterialTheme.colorScheme.outline.copy(alpha = 0.4f)
    Row(
        Modifier
            .fillMaxWidth()
            .padding(0.dp)
            .then(Modifier.fillMaxWidth()),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The whole surface is the click target, and selection is decided by the caller through
        // `selected`.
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
                // weight(1f) lets the name column take the spare width, which pushes the price to
                // the right edge.
                Column(Modifier.weight(1f)) {
                    // The name falls back from displayName to planId, then to an empty string.
                    Text(plan.displayName ?: plan.planId.orEmpty(), style = MaterialTheme.typography.titleSmall)
                    // A 30-day plan shows "<tier> · 30 天". A permanent plan shows 永久 whatever its
                    // durationDays.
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
