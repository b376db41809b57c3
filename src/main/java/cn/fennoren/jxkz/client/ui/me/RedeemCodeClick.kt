/*
 * Handles a tap on the redeem button. It trims the entered code and shows an input prompt in
 * redeemMsg if the result is blank. Otherwise it launches redeemCode on the given scope and passes
 * along all the shared state holders.
 */
package cn.fennoren.jxkz.client.ui.me

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.fennoren.jxkz.client.data.AppContainer
import cn.fennoren.jxkz.client.data.HdStatusDto
import cn.fennoren.jxkz.client.data.MembershipStoreDto

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 点击兑换 HD 激活码 */
internal class RedeemCodeClick(
    private val scope: CoroutineScope,
    private val code: MutableState<String>,
    private val redeemMsg: MutableState<String>,
    private val container: AppContainer,
    private val onHdChanged: (HdStatusDto?) -> Unit,
    private val redeeming: MutableState<Boolean>,
    private val loadMsg: MutableState<String>,
    private val store: MutableState<MembershipStoreDto?>,
    private val selectedPlanIndex: MutableIntState,
    private val channel: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        val trimmed = code.value.trim()
        if (trimmed.isBlank()) { redeemMsg.value = "请输入激活码"; return }
        // The call returns right after launching. The coroutine, not this method, sets redeeming
        // and redeemMsg as the request goes on.
        scope.launch { redeemCode(container, trimmed, onHdChanged, redeeming, redeemMsg, code, scope, loadMsg, store, selectedPlanIndex, channel) }
    }
}
