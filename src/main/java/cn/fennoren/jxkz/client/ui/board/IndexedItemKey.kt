/*
 * Adapts a key function that takes index and item into a lookup that takes only the index.
 */
package cn.fennoren.jxkz.client.ui.board

internal class IndexedItemKey<T>(
    private val key: (Int, T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
