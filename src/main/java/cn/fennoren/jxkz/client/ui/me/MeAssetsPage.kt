/*
 * Shows the user's upload-reward activation codes in a scrolling page and loads them from the API.
 * MeAssetsPage keeps the page state in remembered Compose state holders and starts one load. It
 * passes those holders to meAssetsLazyContent, which fills the list. activationCodesReload writes
 * results back into the same holders, so the page recomposes with them. statusText turns a numeric
 * code status into a label.
 */
package cn.fennoren.jxkz.client.ui.me

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import cn.fennoren.jxkz.client.data.AppContainer
import cn.fennoren.jxkz.client.data.HdStatusDto
import cn.fennoren.jxkz.client.data.UploadRewardActivationCodeItemDto
import cn.fennoren.jxkz.client.ui.common.NetworkFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun MeAssetsPage(
    container: AppContainer,
    hd: HdStatusDto?,
    onBack: () -> Unit,
    onHdChanged: (HdStatusDto?) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val items = remember { mutableStateOf(emptyList<UploadRewardActivationCodeItemDto>()) }
    val total = remember { mutableStateOf(0) }
    val status = remember { mutableStateOf("加载中…") }
    val actionMsg = remember { mutableStateOf("") }
    val busyCode = remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so the load runs once when the page enters composition and not on each
    // recomposition.
    LaunchedEffect(Unit) { activationCodesReload(scope, status, container, items, total) }

    MePageScaffold(title = "我的资产", onBack = onBack) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            meAssetsLazyContent(
                hd,
                status,
                actionMsg,
                items,
                context,
                busyCode,
                scope,
                container,
                onHdChanged,
                total,
            )
        }
    }
}

internal fun activationCodesReload(
    scope: CoroutineScope,
    status: MutableState<String>,
    container: AppContainer,
    items: MutableState<List<UploadRewardActivationCodeItemDto>>,
    total: MutableState<Int>,
): Unit {
    // Launched in the caller's scope, so the function returns at once. The status goes back to the
    // loading text first, so a reload shows progress.
    scope.launch {
        status.value = "加载中…"
        runCatching {
            val resp = container.api().uploadRewardCodes()
            if (resp.success && resp.data != null) {
                val data = resp.data
                // Null items become an empty list, which selects the empty message. The count
                // comes from totalCount, not the list size: 20 items with totalCount 35 show "共 35
                // 枚".
                items.value = data.items ?: emptyList()
                total.value = data.totalCount
                status.value = if (items.value.isEmpty()) "暂无上传奖励激活码" else "共 ${total.value} 枚"
            } else {
                // On a failed or empty response, items and total keep their previous values.
                status.value = resp.message ?: "加载失败"
            }
        }.onFailure { e ->
            status.value = NetworkFormatter.apiErrorMessage(e)
        }
    }
}

/**
 * Codes 0 to 3 have fixed labels. Any other value, such as 7, becomes "状态7".
 */
internal fun statusText(status: Int): String =
    when (status) {
        0 -> "未激活"
        1 -> "已激活"
        2 -> "已过期"
        3 -> "已作废"
        else -> "状态$status"
    }
