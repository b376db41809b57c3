/*
 * Turns a per-item content-type function into a lookup by index; an index outside the list throws.
 */
package cn.fennoren.jxkz.client.ui.preview

internal class PinNetContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
