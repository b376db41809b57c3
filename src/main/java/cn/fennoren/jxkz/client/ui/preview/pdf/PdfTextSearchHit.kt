/*
 * Pairs a page index with matched text tokens and a preview string.
 */
package cn.fennoren.jxkz.client.ui.preview.pdf

data class PdfTextSearchHit(
    val pageIndex: Int,
    val tokens: List<PdfTextToken>,
    val preview: String
)
