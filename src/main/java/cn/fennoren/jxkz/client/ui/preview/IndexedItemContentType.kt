package cn.fennoren.jxkz.client.ui.preview

internal class IndexedItemContentType(
    private val items: List<*>,
) : (Int) -> Any? {
    // Items carry no content type.
    override fun invoke(i: Int): Any? {
        // Indexing still fails fast on an out-of-range i before null is returned.
        items[i]
        return null
    }
}
