/*
 * Key function that ignores its argument and always returns null.
 */
package cn.fennoren.jxkz.client.ui.me

object NullItemKey : Function1<Any?, Void?> {
    override fun invoke(idx: Any?): Void? {
        return null
    }
}
