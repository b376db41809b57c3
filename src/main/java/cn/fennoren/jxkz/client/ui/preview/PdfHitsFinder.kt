/*
 * Binds a token snapshot and query for a deferred search; findHits hands both to
 * PdfTextExtractor.findHits and returns its result.
 */
package cn.fennoren.jxkz.client.ui.preview

import cn.fennoren.jxkz.client.ui.preview.pdf.PdfTextExtractor
import cn.fennoren.jxkz.client.ui.preview.pdf.PdfTextSearchHit
import cn.fennoren.jxkz.client.ui.preview.pdf.PdfTextToken

internal class PdfHitsFinder(
    private val snapTokens: List<PdfTextToken>,
    private val query: String,
) {
    fun findHits(): List<PdfTextSearchHit> = PdfTextExtractor.findHits(snapTokens, query)
}
