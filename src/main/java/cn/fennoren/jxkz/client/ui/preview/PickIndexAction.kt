package cn.fennoren.jxkz.client.ui.preview

/**
 * Binds one index so the callback fits a no-argument click slot.
 */
private class PickIndexAction(
    private val onPickIndex: (Int) -> Unit,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        onPickIndex(index)
    }
}
