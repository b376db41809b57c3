/*
 * Adapts a key function taking an index and an item into an index-only lookup.
 */
package cn.fennoren.jxkz.client.ui.preview

/** Lazy item key。 */
internal class PdfPagesScrollerItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * The index must be within items.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
