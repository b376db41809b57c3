/*
 * Shows a modal notice with one confirm button; the button and an outside tap or back press both
 * call the same onDismiss, so the caller decides whether the dialog closes.
 */
package cn.fennoren.jxkz.client.ui.auth

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * 登录公告弹窗。标题为空时使用默认标题，正文可滚动。
 */
@Composable
fun LoginAnnouncementDialog(
    title: String,
    body: String,
    onDismiss: () -> Unit
) {
    // The body is capped at 420 dp tall and scrolls inside that limit, so long text leaves the
    // confirm button visible.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("知道了") }
        },
        title = {
            Text(title.ifBlank { "会员开通与使用须知" })
        },
        text = {
            Text(
                text = body,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 420.dp)
                    .verticalScroll(rememberScrollState())
            )
        }
    )
}
