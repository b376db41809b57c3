package cn.fennoren.jxkz.client.ui.preview

import android.graphics.Bitmap

/** A preview's rendered PDF pages; ClientFilePreviewBitmapDisposable frees them. */
internal class PdfPagesHolder {
    var pages: List<Bitmap> = emptyList()
}
