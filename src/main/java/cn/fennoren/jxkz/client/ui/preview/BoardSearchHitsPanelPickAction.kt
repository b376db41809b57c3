/*
 * Binds one row index to the pick callback so it can serve as a no-argument click handler.
 */
package cn.fennoren.jxkz.client.ui.preview

internal class BoardSearchHitsPanelPickAction(
    private val onPickIndex: (Int) -> Unit,
    private val index: Int,
) : () -> Unit {
    override fun invoke() = onPickIndex(index)
}
