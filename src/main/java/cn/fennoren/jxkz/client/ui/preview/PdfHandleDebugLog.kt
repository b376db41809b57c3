/*
 * Writes one debug log entry recording where the selection handles of a page are drawn.
 */
package cn.fennoren.jxkz.client.ui.preview

import cn.fennoren.jxkz.client.ui.board.boardToolsDebugLog
import cn.fennoren.jxkz.client.ui.preview.pdf.PdfTextExtractor
import cn.fennoren.jxkz.client.ui.preview.pdf.PdfTextToken

/**
 * Logs the page, the token count and the handle coordinates. The joined selection text is cut to
 * 40 characters, so long selections stay short in the log.
 */
internal fun pdfHandleDebugLog(
    index: Int, pageSel: List<PdfTextToken>,
    leftHandleX: Float, rightHandleX: Float, handleY: Float,
) = boardToolsDebugLog(
    "H_PDF_HANDLES", "PdfPagesScroller.handles", "show",
    mapOf(
        "page" to index, "n" to pageSel.size, "lx" to leftHandleX, "rx" to rightHandleX,
        "hy" to handleY, "text" to PdfTextExtractor.joinedText(pageSel).take(40),
    ),
    "pdf-sel-handles-842",
)
