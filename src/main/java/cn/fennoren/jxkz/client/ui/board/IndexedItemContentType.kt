/*
 * Returns null as the content type for every index in range; reading the item first makes an
 * out-of-range index throw.
 */
package cn.fennoren.jxkz.client.ui.board

internal fun <T> indexedItemContentType(items: List<T>): (Int) -> Any? =
    IndexedItemContentType(items)

private class IndexedItemContentType<T>(
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
