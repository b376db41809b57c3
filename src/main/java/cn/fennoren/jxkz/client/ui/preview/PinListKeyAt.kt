/*
 * Looks up the key of the item at a given index.
 */
package cn.fennoren.jxkz.client.ui.preview

class PinListKeyAt<T>(private val key: (T) -> Any, private val items: List<T>) : (Int) -> Any {

    override fun invoke(i: Int) = key(items.get(i))
}
