package cn.fennoren.jxkz.client.ui.me

import cn.fennoren.jxkz.client.data.UserNoteTreeNodeDto

internal object MeNotesPageNodeKey : @JvmSuppressWildcards (Pair<Int, UserNoteTreeNodeDto>) -> Any {
	// Nodes without an id are keyed by their depth and title
	override fun invoke(it: Pair<Int, UserNoteTreeNodeDto>): Any {
		// Id-less nodes with equal depth and title get equal keys.
		return it.second.id ?: "${it.first}-${it.second.title}"
	}
}
