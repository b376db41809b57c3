package cn.fennoren.jxkz.client.ui.shell

import androidx.compose.runtime.Composable
import cn.fennoren.jxkz.client.data.AppContainer
import cn.fennoren.jxkz.client.data.SessionState

internal class ClientAppRootContent(
    private val container: AppContainer,
    private val session: SessionState,
    private val pendingTab: ClientTab?,
    private val onPendingTabConsumed: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        ClientAppRoot(container, session, pendingTab, onPendingTabConsumed)
    }
}
