/*
 * Takes a packed Long and returns at once without any side effect.
 */
package cn.fennoren.jxkz.client.ui.preview

/** Callback that ignores its argument. */
internal object PdfPagesGoToHitNoop : (Long) -> Unit {
    override fun invoke(packed: Long) {}
}
