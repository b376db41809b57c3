/*
 * Draws the inside of the login button from a shared busy flag: a small white spinner while a
 * login runs, otherwise the label.
 */
package cn.fennoren.jxkz.client.ui.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds the state object rather than its value, so reading busy.value during composition makes
 * Compose redraw the content whenever the flag changes.
 */
private class LoginButtonContent(
    private val busy: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        if (busy.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(22.dp),
                color = Color.White,
                strokeWidth = 2.dp
            )
        } else {
            Text("登录", fontSize = 16.sp)
        }
    }
}
