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
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

/** 底部导航栏的四个 Tab 项。 */
private class NavigationBarContent(
    private val tabState: MutableIntState,
    private val focusManager: FocusManager,
    private val keyboard: SoftwareKeyboardController,
    private val unreadState: State<Int>,
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        with(rowScope) {
            NavigationBarItem(
                selected = tabIndex(tabState) == 0,
                onClick = { switchTab(focusManager, keyboard, tabState, 0) },
                icon = { Icon(Icons.Default.Storefront, contentDescription = null) },
                label = { Text("目录") },
            )
            NavigationBarItem(
                selected = tabIndex(tabState) == 1,
                onClick = { switchTab(focusManager, keyboard, tabState, 1) },
                icon = { Icon(Icons.Default.Forum, contentDescription = null) },
                label = { Text("留言") },
            )
            NavigationBarItem(
                selected = tabIndex(tabState) == 2,
                onClick = { switchTab(focusManager, keyboard, tabState, 2) },
                icon = {
                    BadgedBox(
                        badge = {
                            if (unreadCount(unreadState) > 0) {
                                Badge {
                                    Text(if (unreadCount(unreadState) > 99) "99+" else unreadCount(unreadState).toString())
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
                selected = tabIndex(tabState) == 3,
                onClick = { switchTab(focusManager, keyboard, tabState, 3) },
                icon = { Icon(Icons.Default.Person, contentDescription = null) },
                label = { Text("我的") },
            )
        }
    }
}
