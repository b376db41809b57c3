/*
 * Adapts a per-item content-type function to an index-based one by looking the item up in items
 * first.
 */
package cn.fennoren.jxkz.client.ui.me

class ItemContentTypeAtIndex(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Any?, Any?> {
    operator fun invoke(idx: Int): Any? = contentType(items[idx])

    override fun invoke(index: Any?): Any? = invoke((index as Number).toInt())
}
