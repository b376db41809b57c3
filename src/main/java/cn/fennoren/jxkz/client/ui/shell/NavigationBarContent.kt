package cn.fennoren.jxkz.client.ui.shell

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

/** 底部导航栏的四个 Tab 项。 */
@Composable
internal fun RowScope.bottomNavigationItems(
    selectedTab: MutableIntState,
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    unreadNotifyCount: Int,
) {
    NavigationBarItem(
        selected = selectedTab.intValue == 0,
        onClick = { switchTab(focusManager, keyboardController, selectedTab, 0) },
        icon = { Icon(Icons.Default.Storefront, contentDescription = null) },
        label = { Text("目录") },
    )
    NavigationBarItem(
        selected = selectedTab.intValue == 1,
        onClick = { switchTab(focusManager, keyboardController, selectedTab, 1) },
        icon = { Icon(Icons.Default.Forum, contentDescription = null) },
        label = { Text("留言") },
    )
    NavigationBarItem(
        selected = selectedTab.intValue == 2,
        onClick = { switchTab(focusManager, keyboardController, selectedTab, 2) },
        icon = {
            BadgedBox(
                badge = {
                    if (unreadNotifyCount > 0) {
                        Badge {
                            Text(if (unreadNotifyCount > 99) "99+" else unreadNotifyCount.toString())
                        }
                    }
                },
            ) {
                Icon(Icons.Default.Notifications, contentDescription = null)
            }
        },
        label = { Text("通知") },
    )
    NavigationBarItem(
        selected = selectedTab.intValue == 3,
        onClick = { switchTab(focusManager, keyboardController, selectedTab, 3) },
        icon = { Icon(Icons.Default.Person, contentDescription = null) },
        label = { Text("我的") },
    )
}

// Switching tabs drops focus (forced, so no field keeps the keyboard up) and hides the keyboard first.
private fun switchTab(
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    selectedTab: MutableIntState,
    index: Int,
) {
    focusManager.clearFocus(force = true)
    keyboardController?.hide()
    selectedTab.intValue = index
}
