/*
 * Summarises a hit as 1-based page, token count and first 28 preview characters.
 */
package cn.fennoren.jxkz.client.ui.preview

import cn.fennoren.jxkz.client.ui.preview.pdf.PdfTextSearchHit

internal object SearchHitSummary : (PdfTextSearchHit) -> CharSequence {
    override fun invoke(h: PdfTextSearchHit): CharSequence =
        "p${h.pageIndex + 1}:n${h.tokens.size}:${h.preview.take(28)}"
}
