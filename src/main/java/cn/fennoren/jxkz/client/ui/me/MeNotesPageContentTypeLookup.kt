/*
 * Maps a row index to its content type by applying contentType to items[i].
 */
package cn.fennoren.jxkz.client.ui.me

internal class MeNotesPageContentTypeLookup(
	private val contentType: (Any?) -> Any?,
	private val items: List<*>,
) : @JvmSuppressWildcards (Int) -> Any? {
	override fun invoke(i: Int): Any? = contentType(items[i])
}
