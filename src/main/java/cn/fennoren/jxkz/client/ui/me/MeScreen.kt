/*
 * The "Me" tab shows either a hub (profile header, a menu of sub-pages and a logout button) or one
 * sub-page picked by the MePage value held in `page`. MeScreen owns all the shared state: the
 * current page, the membership status `hd`, its error text and a refreshing flag. MeHubMenus
 * switches pages by writing to `page`. Each sub-page gets `goHub` to come back, and coming back
 * also re-fetches the status. Status is fetched when the session turns logged in, when the refresh
 * button is pressed and on every return to the hub.
 */
package cn.fennoren.jxkz.client.ui.me

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Article
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.ManageAccounts
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import cn.fennoren.jxkz.client.BuildConfig
import cn.fennoren.jxkz.client.data.AppContainer
import cn.fennoren.jxkz.client.data.HdStatusDto
import cn.fennoren.jxkz.client.data.SessionState
import cn.fennoren.jxkz.client.ui.common.NetworkFormatter
import kotlinx.coroutines.launch

@Composable
fun MeScreen(container: AppContainer) {
    // Delegated state, so each read of `session` (including inside coroutines) sees the current
    // value, and a change recomposes the screen.
    val session by container.sessionStore.session.collectAsState()
    // Starts on the hub. Held with `remember`, not `rememberSaveable`, so the chosen sub-page is
    // not restored if the activity is recreated.
    val page = remember { mutableStateOf(MePage.Hub) }
    // Null until the first successful fetch. The Membership and Assets pages can also replace it
    // through their callbacks.
    val hd = remember { mutableStateOf<HdStatusDto?>(null) }
    // An empty string means no error. It is cleared only on success, so a failed refresh keeps the
    // previous `hd` on screen alongside the new error text.
    val hdError = remember { mutableStateOf("") }
    val refreshing = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Runs in the composition's scope and returns early when logged out. A server-side failure
    // keeps `hd` and shows the server message, or the fallback text when the message is null. A
    // thrown error is turned into text by NetworkFormatter. `finally` re-enables the refresh
    // button on every outcome.
    fun refreshHd() {
        scope.launch {
            if (!session.isLoggedIn) return@launch
            refreshing.value = true
            try {
                val res = container.api().hdStatus()
                if (res.success) {
                    hd.value = res.data
                    hdError.value = ""
                } else {
                    hdError.value = res.message ?: "无法读取会员状态"
                }
            } catch (e: Throwable) {
                hdError.value = NetworkFormatter.apiErrorMessage(e)
            } finally {
                refreshing.value = false
            }
        }
    }

    // The single way back from any sub-page, used by both the back gesture and each page's
    // callback, so the hub shows fresh status after a purchase or activation.
    fun goHub() {
        page.value = MePage.Hub
        refreshHd()
    }

    // Keyed on the login flag, so it runs on first composition and again whenever login flips. It
    // fetches only when true; logging out does not clear `hd`.
    LaunchedEffect(session.isLoggedIn) { if (session.isLoggedIn) refreshHd() }

    // Enabled only off the hub. On the hub, back presses pass to outer handlers.
    BackHandler(enabled = page.value != MePage.Hub) { goHub() }

    val configuration = LocalConfiguration.current
    // Short screens get the side-by-side layout. For example, a landscape phone reporting 411dp
    // height gives `compact` = true; a 780dp portrait screen gives false.
    val compact = configuration.screenHeightDp < 560

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        when (page.value) {
            // The trailing lambda lets these two pages push an updated status straight into `hd`,
            // so the hub badge and header change without another request.
            MePage.Membership -> MeMembershipPage(container, hd.value, ::goHub) { hd.value = it }
            MePage.Assets -> MeAssetsPage(container, hd.value, ::goHub) { hd.value = it }
            MePage.Uploads -> MeUploadsPage(container, ::goHub)
            MePage.Notes -> MeNotesPage(container, ::goHub)
            MePage.Parts -> MePartsPage(container, ::goHub)
            MePage.Share -> MeSharePage(container, ::goHub)
            MePage.Account -> MeAccountPage(container, ::goHub)
            MePage.Update -> MeUpdatePage(container, ::goHub)
            MePage.Hub -> {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(
                            horizontal = 16.dp,
                            vertical = if (compact) 4.dp else 12.dp,
                        ),
                    verticalArrangement = Arrangement.spacedBy(if (compact) 6.dp else 12.dp),
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = "我的",
                            modifier = Modifier.weight(1f),
                            style = if (compact) {
                                MaterialTheme.typography.titleLarge
                            } else {
                                MaterialTheme.typography.headlineMedium
                            },
                        )
                        // Disabled while a fetch is running, which stops repeated taps from
                        // stacking requests from this button.
                        TextButton(onClick = { refreshHd() }, enabled = !refreshing.value) {
                            Text(if (refreshing.value) "刷新中…" else "刷新")
                        }
                    }

                    if (compact) {
                        // Weight 1f makes this row take all height left between the title row and
                        // the logout button. The header gets 38% of the width and the menus 62%.
                        Row(
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            Box(modifier = Modifier.weight(0.38f).fillMaxHeight()) {
                                MeProfileHeader(
                                    session.displayName,
                                    session.userName,
                                    hd.value,
                                    hdError.value,
                                    compact = true,
                                )
                            }
                            // Only the menu side scrolls here; the profile header stays fixed in
                            // its column.
                            Box(
                                modifier = Modifier
                                    .weight(0.62f)
                                    .fillMaxHeight()
                                    .verticalScroll(rememberScrollState()),
                            ) {
                                MeHubMenus(compact = true, page = page, hd = hd)
                            }
                        }
                    } else {
                        // In the tall layout, header and menus share one scroll area that fills
                        // the space above the logout button.
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxWidth()
                                .verticalScroll(rememberScrollState()),
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            MeProfileHeader(
                                session.displayName,
                                session.userName,
                                hd.value,
                                hdError.value,
                                compact = false,
                            )
                            MeHubMenus(compact = false, page = page, hd = hd)
                        }
                    }

                    // Clearing the session flips `isLoggedIn` and cancels the login effect. `page`
                    // is not reset here, but logout is reachable only from the hub, so it is
                    // already Hub.
                    OutlinedButton(
                        onClick = { scope.launch { container.sessionStore.clear() } },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                    ) {
                        Text("退出登录")
                    }
                }
            }
        }
    }
}

/**
 * Draws the hub menu as one card of rows separated by dividers, each row setting `page` to its
 * sub-page. `hd` is passed as state but only read here.
 */
@Composable
private fun MeHubMenus(compact: Boolean, page: MutableState<MePage>, hd: MutableState<HdStatusDto?>) {
    MeSectionCard(compact = compact) {
        MeMenuRow(
            title = "会员与激活",
            subtitle = "开通套餐 · 激活码兑换 · 支付状态",
            icon = Icons.Filled.WorkspacePremium,
            onClick = { page.value = MePage.Membership },
            compact = compact,
        )
        MeListDivider()
        MeMenuRow(
            title = "我的资产",
            subtitle = "上传奖励激活码 · 一键激活",
            icon = Icons.Filled.CardGiftcard,
            onClick = { page.value = MePage.Assets },
            badge = hd.value?.uploadRewardCodesEarned?.takeIf { it > 0 }?.toString(),
            compact = compact,
        )
        MeListDivider()
        MeMenuRow(
            title = "我的上传",
            subtitle = "上传记录与贡献权重",
            icon = Icons.Filled.CloudUpload,
            onClick = { page.value = MePage.Uploads },
            compact = compact,
        )
        MeListDivider()
        MeMenuRow(
            title = "我的笔记",
            subtitle = "查看 · 修改 · 重命名 · 分享 · 删除",
            icon = Icons.Filled.EditNote,
            onClick = { page.value = MePage.Notes },
            compact = compact,
        )
        MeListDivider()
        MeMenuRow(
            title = "我的元件库",
            subtitle = "个人库 / 公司库 · 新建编辑库存",
            icon = Icons.Filled.Inventory2,
            onClick = { page.value = MePage.Parts },
            compact = compact,
        )
        MeListDivider()
        MeMenuRow(
            title = "学习中心",
            subtitle = "浏览帖子 · 直接写新内容发帖",
            icon = Icons.AutoMirrored.Filled.Article,
            onClick = { page.value = MePage.Share },
            compact = compact,
        )
        MeListDivider()
        MeMenuRow(
            title = "账号设置",
            subtitle = "昵称 · 密码 · 版本信息",
            icon = Icons.Filled.ManageAccounts,
            onClick = { page.value = MePage.Account },
            compact = compact,
        )
        MeListDivider()
        MeMenuRow(
            title = "检查更新",
            subtitle = "当前 ${BuildConfig.VERSION_NAME}",
            icon = Icons.Filled.SystemUpdate,
            onClick = { page.value = MePage.Update },
            compact = compact,
        )
    }
}
