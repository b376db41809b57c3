/*
 * Turns a two-argument key function into a per-index key for a lazy list by looking up the hit at
 * that index first.
 */
package cn.fennoren.jxkz.client.ui.preview

internal class BoardSearchHitsPanelItemKey(
    private val key: (Int, BoardLiteCanvasSearchHit) -> Any,
    private val items: List<BoardLiteCanvasSearchHit>,
) : (Int) -> Any {
    override fun invoke(i: Int) = key(i, items[i])
}
