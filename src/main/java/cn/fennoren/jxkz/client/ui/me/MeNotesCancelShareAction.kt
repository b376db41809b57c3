/*
 * Launches a coroutine that asks the API to cancel the sharing of one note by its id, with a fixed
 * reason string. It keeps busy true for the length of the call. It then writes either the server's
 * message or fixed fallback text into status.
 */
package cn.fennoren.jxkz.client.ui.me

import androidx.compose.runtime.MutableState

import cn.fennoren.jxkz.client.data.AppContainer
import cn.fennoren.jxkz.client.data.CancelUserShareRequest
import cn.fennoren.jxkz.client.data.UserNoteDto
import cn.fennoren.jxkz.client.ui.common.NetworkFormatter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Cancels the share of the current note; does nothing without a note id. */
internal class MeNotesCancelShareAction(
    private val note: UserNoteDto?,
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val busy: MutableState<Boolean>,
    private val status: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        // A null note or a note without an id returns here, before launching, so neither busy nor
        // status changes.
        val id = note?.id ?: return
        scope.launch {
            busy.value = true
            try {
                val res = container.api().cancelUserShareByNote(
                    id,
                    CancelUserShareRequest("用户取消分享"),
                )
                // Success and failure both prefer the server message; only the fallback text
                // differs between the two branches.
                status.value = if (res.success) {
                    res.message ?: "已取消该笔记分享"
                } else {
                    res.message ?: "取消失败"
                }
            } catch (e: Exception) {
                // Any exception from the call ends up as a formatted message in status, so the
                // coroutine does not fail.
                status.value = NetworkFormatter.apiErrorMessage(e)
            } finally {
                // The finally block clears busy on success, failure and exception alike, after
                // status has been written.
                busy.value = false
            }
        }
    }
}
