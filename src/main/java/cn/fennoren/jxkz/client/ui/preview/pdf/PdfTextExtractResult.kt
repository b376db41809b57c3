package cn.fennoren.jxkz.client.ui.preview.pdf

/**
 * 文本提取结果
 */
data class PdfTextExtractResult(
    val tokens: List<PdfTextToken>,
    val pageSizes: List<PdfPageSize>  // 每页的尺寸
)
