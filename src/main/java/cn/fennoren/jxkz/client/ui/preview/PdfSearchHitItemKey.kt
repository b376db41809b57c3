package cn.fennoren.jxkz.client.ui.preview

import cn.fennoren.jxkz.client.ui.preview.pdf.PdfTextSearchHit

internal object PdfSearchHitItemKey :
    (Int, PdfTextSearchHit) -> Any {
    /**
     * The index prefix keeps keys distinct when hits share page and preview. Page stays 0-based
     * here.
     */
    override fun invoke(i: Int, h: PdfTextSearchHit): Any =
        "$i-${h.pageIndex}-${h.preview}"
}
