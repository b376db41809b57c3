/*
 * A function that ignores its argument and always returns null.
 */
package cn.fennoren.jxkz.client.ui.me

private object MeAssetsPageNullKey : Function1<Any?, Any?> {
    override fun invoke(ignored: Any?): Any? = null
}
