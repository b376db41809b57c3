package cn.fennoren.jxkz.client

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import cn.fennoren.jxkz.client.ui.shell.ClientAppRootContent
import cn.fennoren.jxkz.client.ui.shell.ClientTab

class MainActivity : ComponentActivity() {
    companion object {
        /** The ClientTab name that a notification tap asks for. */
        const val EXTRA_TAB = "cn.fennoren.jxkz.client.extra.TAB"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = (application as ClientApplication).container
        takeTab(intent)
        setContent {
            MaterialTheme {
                val session by container.sessionStore.session.collectAsState()
                val pendingTab by container.pendingTab.collectAsState()
                ClientAppRootContent(
                    container,
                    session,
                    ClientTab.entries.firstOrNull { it.name == pendingTab },
                ) { container.pendingTab.value = null }()
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        takeTab(intent)
    }

    private fun takeTab(intent: Intent?) {
        intent?.getStringExtra(EXTRA_TAB)?.let { (application as ClientApplication).container.pendingTab.value = it }
    }
}
