/*
 * Turns a per-item key function into an index-based one; the untyped invoke casts any Number index
 * to Int.
 */
package cn.fennoren.jxkz.client.ui.me

class ItemKeyAtIndex(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Function1<Any?, Any> {
    operator fun invoke(idx: Int): Any = key(items[idx])

    override fun invoke(index: Any?): Any = invoke((index as Number).toInt())
}
