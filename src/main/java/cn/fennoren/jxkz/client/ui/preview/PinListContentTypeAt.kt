package cn.fennoren.jxkz.client.ui.preview

class PinListContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {

    /**
     * Returns the content type of the item at index i; out-of-range i throws.
     */
    override fun invoke(i: Int) = contentType(items.get(i))
}
