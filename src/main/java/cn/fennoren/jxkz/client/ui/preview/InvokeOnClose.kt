/*
 * Wraps the onClose lambda so that calling this object calls it once.
 */
package cn.fennoren.jxkz.client.ui.preview

class InvokeOnClose(private val onClose: () -> Unit): Function0<Unit> {
  override operator fun invoke() {
    onClose()
  }
}
