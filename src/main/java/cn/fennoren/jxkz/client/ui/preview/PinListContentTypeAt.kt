/*
 * Looks up the content type of the item at a given index.
 */
package cn.fennoren.jxkz.client.ui.preview

class PinListContentTypeAt<T>(private val contentType: (T) -> Any?, private val items: List<T>) : (Int) -> Any? {

    override fun invoke(i: Int) = contentType(items.get(i))
}
