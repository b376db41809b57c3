package cn.fennoren.jxkz.client.ui.preview

class PinNetKeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {

    /**
     * Returns the key of the item at index i; out-of-range i throws.
     */
    override fun invoke(i: Int) = key(items.get(i))
}
