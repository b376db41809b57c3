/*
 * Returns a click handler that launches a coroutine to redeem one code. On success it refreshes
 * the HD status and reloads the code list. busyCode marks the code in flight so its button label
 * can show progress, and the finally block clears it whatever the outcome. Server refusals become
 * actionMsg text, and thrown exceptions are formatted by NetworkFormatter.
 */
package cn.fennoren.jxkz.client.ui.me

import androidx.compose.runtime.MutableState

import cn.fennoren.jxkz.client.data.AppContainer
import cn.fennoren.jxkz.client.data.HdStatusDto
import cn.fennoren.jxkz.client.data.RedeemActivationCodeRequest
import cn.fennoren.jxkz.client.data.UploadRewardActivationCodeItemDto
import cn.fennoren.jxkz.client.ui.common.NetworkFormatter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Redeems the activation code, then refreshes the HD status and the code list.
 */
internal fun RedeemActivationClick(
    scope: CoroutineScope,
    code: String,
    container: AppContainer,
    onHdChanged: (HdStatusDto?) -> Unit,
    busyCode: MutableState<String?>,
    actionMsg: MutableState<String>,
    status: MutableState<String>,
    items: MutableState<List<UploadRewardActivationCodeItemDto>>,
    total: MutableState<Int>,
): () -> Unit =
    {
        scope.launch {
            // This is set before any network call so progress shows at once, and clearing
            // actionMsg drops the previous result.
            busyCode.value = code
            actionMsg.value = ""
            try {
                val api = container.api()
                val res = api.redeemActivation(RedeemActivationCodeRequest(code = code))
                if (res.success) {
                    actionMsg.value = res.data?.message ?: "兑换成功"
                    val hd = container.api().hdStatus()
                    // If the HD status fetch fails, it is skipped without a message, and the list
                    // still reloads.
                    if (hd.success) {
                        onHdChanged(hd.data)
                    }
                    activationCodesReload(scope, status, container, items, total)
                } else {
                    actionMsg.value = res.message ?: "兑换失败"
                }
            } catch (e: Exception) {
                actionMsg.value = NetworkFormatter.apiErrorMessage(e)
            } finally {
                busyCode.value = null
            }
        }
    }
