/*
 * Maps a row index to its list key by passing the index and items[i] to key.
 */
package cn.fennoren.jxkz.client.ui.me

internal class MeNotesPageKeyLookup(
	private val key: (Int, Any?) -> Any,
	private val items: List<*>,
) : @JvmSuppressWildcards (Int) -> Any {
	override fun invoke(i: Int): Any = key(i, items[i])
}
