/*
 * Creates a note folder from the trimmed title typed into the new-folder dialog. A blank name sets
 * a status message and stops. Otherwise a coroutine sets busy and calls the API. On success it
 * closes the dialog and reloads the notes list through meNotesPageReload.
 */
package cn.fennoren.jxkz.client.ui.me

import androidx.compose.runtime.MutableState
import cn.fennoren.jxkz.client.data.AppContainer
import cn.fennoren.jxkz.client.data.CreateUserNoteFolderRequest
import cn.fennoren.jxkz.client.data.UserNoteTreeNodeDto
import cn.fennoren.jxkz.client.ui.common.NetworkFormatter
import kotlinx.coroutines.launch

internal class CreateFolderAction(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val newFolderTitle: MutableState<String>,
    private val status: MutableState<String>,
    private val container: AppContainer,
    private val busy: MutableState<Boolean>,
    private val newFolderOpen: MutableState<Boolean>,
    private val nodes: MutableState<List<UserNoteTreeNodeDto>>,
) : () -> Unit {
    override fun invoke() {
        val name = newFolderTitle.value.trim()
        // Whitespace-only input counts as empty after trimming, so no coroutine or request starts.
        if (name.isEmpty()) {
            status.value = "文件夹名不能为空"
            return
        }
        scope.launch {
            busy.value = true
            try {
                val res = container.api().createUserNoteFolder(CreateUserNoteFolderRequest(name))
                if (res.success) {
                    newFolderOpen.value = false
                    // The reload shares the same busy, status and nodes states and passes a
                    // success message as keepMessage.
                    meNotesPageReload(scope, container, busy, status, nodes, keepMessage = "已创建文件夹")
                } else {
                    status.value = res.message ?: "创建失败"
                }
            } catch (e: Exception) {
                status.value = NetworkFormatter.apiErrorMessage(e)
            } finally {
                // Busy is cleared whether the request succeeded, was rejected or threw.
                busy.value = false
            }
        }
    }
}
