/*
 * Adapts an index-and-item key function into a lookup by index alone.
 */
package cn.fennoren.jxkz.client.ui.preview

internal class IndexedItemKey<T>(
    private val key: (Int, T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
