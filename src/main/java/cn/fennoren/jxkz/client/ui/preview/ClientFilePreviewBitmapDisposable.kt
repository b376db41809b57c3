/*
 * On effect disposal, recycles every page bitmap in the holder that is not already recycled, then
 * empties the holder's list so it no longer refers to freed bitmaps. runCatching keeps one failing
 * recycle from stopping the rest.
 */
package cn.fennoren.jxkz.client.ui.preview

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

internal class ClientFilePreviewBitmapDisposable(
    private val pdfPagesHolder: PdfPagesHolder,
    private val scope: DisposableEffectScope,
) : DisposableEffectResult {
    override fun dispose() {
        pdfPagesHolder.pages.forEach { bmp -> runCatching { if (!bmp.isRecycled) bmp.recycle() } }
        pdfPagesHolder.pages = emptyList()
    }
}
