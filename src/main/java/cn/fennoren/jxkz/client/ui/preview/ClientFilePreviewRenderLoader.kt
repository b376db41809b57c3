/*
 * Suspending wrapper that renders the file's pages to bitmaps via renderPdfPages, forwarding the
 * page cap.
 */
package cn.fennoren.jxkz.client.ui.preview

import android.graphics.Bitmap

import java.io.File

internal suspend fun renderPages(out: File, pageCap: Int): List<Bitmap> =
    renderPdfPages(out, pageCap)
