/*
 * Stores a new search query and sets the hit index to -1, so no hit counts as current.
 */
package cn.fennoren.jxkz.client.ui.preview

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

class BoardLiteSearchQuery(
    private val boardSearch: MutableState<String>,
    private val boardHitIndex: MutableIntState,
) {
    operator fun invoke(query: String) {
        boardSearch.value = query
        boardHitIndex.intValue = -1
    }
}
