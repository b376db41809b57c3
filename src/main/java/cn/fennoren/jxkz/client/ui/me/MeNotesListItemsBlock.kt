/*
 * Builds the notes list by flattening the tree held in nodes into rows and emitting one lazy list
 * item per row. Keys and content types are looked up from that same rows list by index. Drawing
 * each row is handed to a MeNotesPageItemContent that shares the page's busy, status, selection,
 * draft and mode states.
 */
package cn.fennoren.jxkz.client.ui.me

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

import cn.fennoren.jxkz.client.data.AppContainer
import cn.fennoren.jxkz.client.data.UserNoteDto
import cn.fennoren.jxkz.client.data.UserNoteTreeNodeDto

import kotlinx.coroutines.CoroutineScope

/** Fills the notes list with one item per row of the flattened note tree. */
internal class MeNotesListItemsBlock(
    private val nodes: MutableState<List<UserNoteTreeNodeDto>>,
    private val busy: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val status: MutableState<String>,
    private val current: MutableState<UserNoteDto?>,
    private val draftTitle: MutableState<String>,
    private val draftBody: MutableState<String>,
    private val mode: MutableState<NotesMode>,
) : Function1<LazyListScope, Unit> {
    override fun invoke(listScope: LazyListScope) {
        // Reads nodes.value on every invoke, so a new tree assigned to nodes appears the next time
        // the list builder runs.
        val rows = flatten(nodes.value)
        val content = MeNotesPageItemContent(rows, busy, scope, container, status, current, draftTitle, draftBody, mode)
        // The key lambda casts each row to Pair<Int, UserNoteTreeNodeDto>, so flatten must return
        // rows of that shape. With three rows, items 0 to 2 each get a key built from their index
        // and row.
        listScope.items(
            rows.size,
            key = MeNotesPageKeyLookup({ i, row -> MeNotesPageNodeKey(i, row as Pair<Int, UserNoteTreeNodeDto>) }, rows),
            contentType = MeNotesPageContentTypeLookup(MeNotesPageNullContentType, rows),
        ) { i -> content(this, i) }
    }
}
