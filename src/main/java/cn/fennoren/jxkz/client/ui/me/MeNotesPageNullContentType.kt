/*
 * Content-type function that ignores its item and returns null for every row.
 */
package cn.fennoren.jxkz.client.ui.me

internal object MeNotesPageNullContentType : @JvmSuppressWildcards (Any?) -> Any? {
	override fun invoke(item: Any?): Any? = null
}
