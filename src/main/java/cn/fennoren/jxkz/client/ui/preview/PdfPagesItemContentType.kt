/*
 * Indexes the list, so an out-of-range index throws, then returns null for every page.
 */
package cn.fennoren.jxkz.client.ui.preview

/** Content type of a page item; every page has none. */
internal class PdfPagesItemContentType(private val items: List<*>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
