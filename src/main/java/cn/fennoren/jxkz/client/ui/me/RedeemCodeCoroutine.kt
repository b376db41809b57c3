/*
 * Redeems an activation code through the API and mirrors progress and outcome in Compose state. On
 * success it shows the server message, clears the input, refetches HD status and reloads the store
 * data. On failure or an exception it shows an error message.
 */
package cn.fennoren.jxkz.client.ui.me

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.fennoren.jxkz.client.data.HdStatusDto
import cn.fennoren.jxkz.client.data.MembershipStoreDto
import cn.fennoren.jxkz.client.data.RedeemActivationCodeRequest
import cn.fennoren.jxkz.client.ui.common.NetworkFormatter

internal suspend fun redeemCode(
    container: cn.fennoren.jxkz.client.data.AppContainer,
    trimmed: String,
    onHdChanged: (HdStatusDto?) -> Unit,
    redeeming: MutableState<Boolean>,
    redeemMsg: MutableState<String>,
    code: MutableState<String>,
    scope: kotlinx.coroutines.CoroutineScope,
    loadMsg: MutableState<String>,
    store: MutableState<MembershipStoreDto?>,
    selectedPlanIndex: MutableIntState,
    channel: MutableIntState,
) {
    redeeming.value = true
    redeemMsg.value = ""
    try {
        val api = container.api()
        val r = api.redeemActivation(RedeemActivationCodeRequest(trimmed))
        if (r.success) {
            // Message precedence is data.message, then the top-level message, then a default
            // success text.
            val msg = r.data?.message ?: r.message ?: "兑换成功"
            redeemMsg.value = msg
            code.value = ""
            // 重新获取 HD 状态
            val hdR = container.api().hdStatus()
            // onHdChanged is called only when the status fetch succeeds.
            if (hdR.success) onHdChanged(hdR.data)
            // 刷新套餐数据
            reloadStore(scope, loadMsg, container, store, selectedPlanIndex, channel)
        } else {
            redeemMsg.value = r.message ?: "兑换失败"
        }
    } catch (e: Exception) {
        redeemMsg.value = NetworkFormatter.apiErrorMessage(e)
    } finally {
        // This runs after success, failure or an exception, so the button label goes back to its
        // idle text.
        redeeming.value = false
    }
}
