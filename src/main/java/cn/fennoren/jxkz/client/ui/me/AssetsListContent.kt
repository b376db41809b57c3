/*
 * Adds the assets rows to a lazy list: a header, then either an empty-state row or one card per
 * activation-code item. The state holders, scope, container and onHdChanged callback pass straight
 * through to each card; this function itself only reads items and status.
 */
package cn.fennoren.jxkz.client.ui.me

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import cn.fennoren.jxkz.client.data.AppContainer
import cn.fennoren.jxkz.client.data.HdStatusDto
import cn.fennoren.jxkz.client.data.UploadRewardActivationCodeItemDto
import kotlinx.coroutines.CoroutineScope

/** 资产卡片列表 body */
internal fun LazyListScope.meAssetsLazyContent(
    hd: HdStatusDto?,
    status: MutableState<String>,
    actionMsg: MutableState<String>,
    items: MutableState<List<UploadRewardActivationCodeItemDto>>,
    context: Context,
    busyCode: MutableState<String?>,
    scope: CoroutineScope,
    container: AppContainer,
    onHdChanged: (HdStatusDto?) -> Unit,
    total: MutableState<Int>,
) {
    item(key = "assets-header") {
        AssetsHeaderItem(hd = hd, status = status, actionMsg = actionMsg)
    }
    // 仍在加载时不显示空状态
    if (items.value.isEmpty() && !status.value.startsWith("加载")) {
        item(key = "assets-empty") { AssetsEmptyItem() }
    } else {
        val list = items.value
        // Rows are keyed by activationCodeKey, so keys must be unique within the list.
        items(
            items = list,
            key = ::activationCodeKey,
        ) { item ->
            val codeRaw = item.code.orEmpty()
            // Any '*' marks the code as masked, e.g. "AB**CD".
            val masked = codeRaw.contains('*')
            val pendingUse = item.displayStatus == 0
            // A null code becomes empty, so it is never activatable.
            val canActivate = pendingUse && codeRaw.isNotBlank() && !masked
            MeSectionCard {
                MeAssetsPageCodeCard(
                    code = codeRaw,
                    item = item,
                    masked = masked,
                    canActivate = canActivate,
                    context = context,
                    actionMsg = actionMsg,
                    busyCode = busyCode,
                    scope = scope,
                    container = container,
                    onHdChanged = onHdChanged,
                    status = status,
                    items = items,
                    total = total,
                )
            }
        }
    }
}
