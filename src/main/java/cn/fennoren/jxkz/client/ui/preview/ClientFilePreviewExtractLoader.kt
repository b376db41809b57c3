/*
 * Suspending wrapper that passes context, file and page cap unchanged to PdfTextExtractor.extract
 * and returns its result as is.
 */
package cn.fennoren.jxkz.client.ui.preview

import android.content.Context

import cn.fennoren.jxkz.client.ui.preview.pdf.PdfTextExtractResult
import cn.fennoren.jxkz.client.ui.preview.pdf.PdfTextExtractor

import java.io.File

internal suspend fun extractPdfText(context: Context, out: File, pageCap: Int): PdfTextExtractResult =
    PdfTextExtractor.extract(context, out, pageCap)
