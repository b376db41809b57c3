/*
 * Renders an account settings screen with three cards: a nickname editor, a password change form
 * and a read-only build version line. Each form checks its input locally, then calls the
 * container's API in a coroutine. While the call runs, a busy flag disables that form's button,
 * and the outcome goes into a status string shown under the button. A successful nickname change
 * is also written to the session store, whose session flow feeds back into this screen. The two
 * forms keep separate busy and message state, so one can run while the other is idle.
 */
package cn.fennoren.jxkz.client.ui.me

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import cn.fennoren.jxkz.client.BuildConfig
import cn.fennoren.jxkz.client.data.AppContainer
import cn.fennoren.jxkz.client.data.ChangeDisplayNameRequest
import cn.fennoren.jxkz.client.data.ChangePasswordRequest
import cn.fennoren.jxkz.client.ui.common.NetworkFormatter

import kotlinx.coroutines.launch

@Composable
fun MeAccountPage(
    container: AppContainer,
    onBack: () -> Unit,
) {
    // Collecting the session as state makes the screen recompose whenever the store emits a new
    // session, including after the updateDisplayName call below.
    val session by container.sessionStore.session.collectAsState()
    // Coroutines launched from this scope are cancelled when the page leaves composition. Their
    // finally blocks still run then and reset the busy flags.
    val scope = rememberCoroutineScope()
    // Keyed on the session's display name, so the draft is discarded and reseeded whenever that
    // name changes, for example after a successful save.
    var nick by remember(session.displayName) { mutableStateOf(session.displayName) }
    var nickMsg by remember { mutableStateOf("") }
    var nickBusy by remember { mutableStateOf(false) }
    var oldPwd by remember { mutableStateOf("") }
    var newPwd by remember { mutableStateOf("") }
    var newPwd2 by remember { mutableStateOf("") }
    var pwdMsg by remember { mutableStateOf("") }
    var pwdBusy by remember { mutableStateOf(false) }
    var keyMsg by remember { mutableStateOf("") }

    MePageScaffold(title = "账号设置", onBack = onBack) {
        Column(
            modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            MeSectionCard {
                Text("修改昵称", style = MaterialTheme.typography.titleSmall)
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = nick,
                    onValueChange = { if (it.length <= 30) nick = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("昵称") },
                    singleLine = true,
                )
                Spacer(Modifier.height(8.dp))
                // The name is trimmed before the blank check and before sending, so "  Tom  " is
                // sent as "Tom". A whitespace-only name only sets the error message and makes no
                // request.
                Button(
                    onClick = {
                        val name = nick.trim()
                        if (name.isBlank()) { nickMsg = "昵称不能为空"; return@Button }
                        scope.launch {
                            nickBusy = true
                            nickMsg = ""
                            try {
                                // A thrown failure is caught below and turned into text by
                                // NetworkFormatter. A response whose success flag is false uses
                                // the server's message, or a fallback when that message is null.
                                val resp = container.api().changeDisplayName(ChangeDisplayNameRequest(name))
                                nickMsg = if (!resp.success) {
                                    resp.message ?: "修改失败"
                                } else {
                                    // The store is updated only after the server accepts the
                                    // change. Through the remember key on nick, this reseeds the
                                    // field with the trimmed name that was saved.
                                    container.sessionStore.updateDisplayName(name)
                                    resp.message ?: "昵称已更新"
                                }
                            } catch (e: Exception) {
                                nickMsg = NetworkFormatter.apiErrorMessage(e)
                            } finally {
                                // Runs after success, failure and exception alike, so the button
                                // is always re-enabled once the call ends.
                                nickBusy = false
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !nickBusy,
                    shape = RoundedCornerShape(10.dp),
                ) {
                    Text(if (nickBusy) "保存中…" else "保存昵称")
                }
                MeStatusLine(nickMsg)
            }

            MeSectionCard {
                Text("修改密码", style = MaterialTheme.typography.titleSmall)
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = oldPwd,
                    onValueChange = { oldPwd = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("旧密码") },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                )
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = newPwd,
                    onValueChange = { newPwd = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("新密码") },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                )
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = newPwd2,
                    onValueChange = { newPwd2 = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("确认新密码") },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                )
                Spacer(Modifier.height(8.dp))
                Button(
                    onClick = {
                        when {
                            // Only the first failing check is reported, in this order: blank
                            // fields, then a mismatch, then length. "ab" typed twice gives the
                            // length message, while "ab" against "abc" gives the mismatch message.
                            // Blankness ignores spaces, but the length check counts them.
                            oldPwd.isBlank() || newPwd.isBlank() -> pwdMsg = "请填写旧密码与新密码"
                            newPwd != newPwd2 -> pwdMsg = "两次输入的新密码不一致"
                            newPwd.length < 4 -> pwdMsg = "新密码不能少于 4 个字符"
                            else -> scope.launch {
                                pwdBusy = true
                                pwdMsg = ""
                                try {
                                    val resp = container.api().changePassword(
                                        ChangePasswordRequest(oldPwd, newPwd),
                                    )
                                    pwdMsg = if (resp.success) {
                                        // The three fields are cleared only on success. On failure
                                        // or an exception, the typed passwords stay so the user
                                        // can correct them.
                                        oldPwd = ""; newPwd = ""; newPwd2 = ""
                                        resp.message ?: "密码修改成功"
                                    } else {
                                        resp.message ?: "修改失败"
                                    }
                                } catch (e: Exception) {
                                    pwdMsg = NetworkFormatter.apiErrorMessage(e)
                                } finally {
                                    pwdBusy = false
                                }
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !pwdBusy,
                    shape = RoundedCornerShape(10.dp),
                ) {
                    Text(if (pwdBusy) "提交中…" else "修改密码")
                }
                MeStatusLine(pwdMsg)
            }

            MeSectionCard {
                Text("版本与服务器", style = MaterialTheme.typography.titleSmall)
                Spacer(Modifier.height(6.dp))
                // The version name and code are constants in the generated BuildConfig, so this
                // text is fixed for a given build and makes no request.
                Text("版本 ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})", style = MaterialTheme.typography.bodyMedium)
            }

            Spacer(Modifier.height(24.dp))
        }
    }
}
