/*
 * Binds one fixed index to a callback as a no-argument action.
 */
package cn.fennoren.jxkz.client.ui.board

internal class PickIndexAction(
    private val onPickIndex: (Int) -> Unit,
    private val index: Int,
) : () -> Unit {
    override fun invoke() = onPickIndex(index)
}
