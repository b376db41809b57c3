/*
 * Binds an index to a callback so a click reports it.
 */
package cn.fennoren.jxkz.client.ui.preview

internal class PickIndexAction(
    private val onPickIndex: (Int) -> Unit,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        onPickIndex(index)
    }
}
