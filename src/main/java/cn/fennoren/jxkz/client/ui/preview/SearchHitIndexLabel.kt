package cn.fennoren.jxkz.client.ui.preview

import cn.fennoren.jxkz.client.ui.preview.pdf.PdfTextSearchHit

internal object SearchHitIndexLabel :
    (Int, PdfTextSearchHit) -> Any {
    /**
     * The index prefix keeps labels distinct when hits share page and preview. Page stays 0-based
     * here.
     */
    override fun invoke(i: Int, h: PdfTextSearchHit): Any =
        "$i-${h.pageIndex}-${h.preview}"
}
