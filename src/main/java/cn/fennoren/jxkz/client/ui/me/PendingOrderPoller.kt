/*
 * Checks a pending membership order's payment status once per call and writes the result into
 * shared Compose state. Each call launches a coroutine that queries the order. Status 1 clears the
 * order and pay content, sets a success message and refreshes hd status for the callback.
 */
package cn.fennoren.jxkz.client.ui.me

import androidx.compose.runtime.MutableState
import cn.fennoren.jxkz.client.data.AppContainer
import cn.fennoren.jxkz.client.data.HdStatusDto
import cn.fennoren.jxkz.client.ui.common.NetworkFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 查询支付状态并更新 UI。 */
internal class PendingOrderPoller(
    private val scope: CoroutineScope,
    private val pendingOrderId: MutableState<String?>,
    private val container: AppContainer,
    private val onHdChanged: (HdStatusDto?) -> Unit,
    private val pendingMsg: MutableState<String>,
    private val payContent: MutableState<String?>,
    private val purchaseMsg: MutableState<String>,
) : () -> Unit {

    override fun invoke() {
        // Returns without launching when no order is pending, so calls after a successful payment
        // do nothing.
        val oid = pendingOrderId.value ?: return
        scope.launch {
            try {
                val r = container.api().membershipOrderStatus(oid)
                if (!r.success || r.data == null) {
                    pendingMsg.value = r.message ?: "查询失败"
                    return@launch
                }
                pendingMsg.value = r.data.message ?: ""
                // Any other status only updates pendingMsg, which leaves the order pending for a
                // later call.
                if (r.data.status == 1) {
                    pendingOrderId.value = null
                    payContent.value = null
                    purchaseMsg.value = "支付成功，会员权益已更新。"
                    // The callback runs only when this request succeeds.
                    container.api().hdStatus().apply { if (success) onHdChanged(data) }
                }
            } catch (e: Throwable) {
                // Catches failures from both requests.
                pendingMsg.value = NetworkFormatter.apiErrorMessage(e)
            }
        }
    }
}
