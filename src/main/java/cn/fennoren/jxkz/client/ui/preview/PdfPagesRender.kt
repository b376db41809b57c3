package cn.fennoren.jxkz.client.ui.preview

import android.graphics.Bitmap

import cn.fennoren.jxkz.client.ClientApplication
import cn.fennoren.jxkz.client.ui.preview.pdf.PdfTextExtractor

import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.rendering.PDFRenderer

import java.io.File

/**
 * Renders the first [pageCap] pages of [file] at twice 72 dpi. Rendering is PDFBox's first use in a
 * preview, so it initialises the resource loader (fonts, glyph list) first. Failures are thrown.
 */
internal fun renderPdfPages(file: File, pageCap: Int): List<Bitmap> {
    PdfTextExtractor.ensureInit(ClientApplication.instance)
    return PDDocument.load(file).use { doc ->
        val renderer = PDFRenderer(doc)
        (0 until minOf(doc.numberOfPages, pageCap)).map { renderer.renderImage(it, 2f) }
    }
}
