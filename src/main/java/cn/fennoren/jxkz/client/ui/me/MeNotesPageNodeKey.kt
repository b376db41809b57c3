package cn.fennoren.jxkz.client.ui.me

import cn.fennoren.jxkz.client.data.UserNoteTreeNodeDto

internal object MeNotesPageNodeKey : @JvmSuppressWildcards (Int, Pair<Int, UserNoteTreeNodeDto>) -> Any {
	// Nodes without an id are keyed by their row index
	override fun invoke(index: Int, row: Pair<Int, UserNoteTreeNodeDto>): Any {
		// An Int key never equals a String id, so id-less nodes get keys of their own.
		return row.second.id ?: index
	}
}
