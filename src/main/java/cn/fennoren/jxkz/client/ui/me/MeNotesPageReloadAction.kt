/*
 * Handler that reloads the notes tree. Each invoke makes one call to meNotesPageReload with the
 * scope, container, busy flag, status text and node list holder; the handler keeps no state of its
 * own.
 */
package cn.fennoren.jxkz.client.ui.me

import androidx.compose.runtime.MutableState
import cn.fennoren.jxkz.client.data.AppContainer
import cn.fennoren.jxkz.client.data.UserNoteTreeNodeDto
import kotlinx.coroutines.CoroutineScope

internal class MeNotesPageReloadAction(
	private val scope: CoroutineScope,
	private val container: AppContainer,
	private val busy: MutableState<Boolean>,
	private val status: MutableState<String>,
	private val nodes: MutableState<List<UserNoteTreeNodeDto>>,
) : @JvmSuppressWildcards () -> Unit {
	override fun invoke() {
		meNotesPageReload(scope, container, busy, status, nodes)
	}
}
