/*
 * Builds a click handler that copies an activation code to the system clipboard, or explains
 * through actionMsg why it cannot.
 */
package cn.fennoren.jxkz.client.ui.me

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

import androidx.compose.runtime.MutableState

/**
 * Copies the activation code to the clipboard unless it is blank or masked.
 */
internal fun CopyActivationCodeAction(
    code: String,
    masked: Boolean,
    context: Context,
    actionMsg: MutableState<String>,
): () -> Unit =
    {
        if (code.isBlank() || masked) {
            // Masked takes precedence, so a code that is both masked and blank reports the
            // damaged-code message.
            actionMsg.value = if (masked) "该码已损坏，无法复制完整激活码" else "激活码为空"
        } else {
            val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("activation", code))
            // Success is reported only after setPrimaryClip returns without throwing.
            actionMsg.value = "已复制激活码"
        }
    }
