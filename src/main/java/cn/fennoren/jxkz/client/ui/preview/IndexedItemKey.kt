package cn.fennoren.jxkz.client.ui.preview

private class IndexedItemKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * The key sees both index and item, and an out-of-range i throws.
     */
    override fun invoke(i: Int): Any = key(i, items[i])
}
