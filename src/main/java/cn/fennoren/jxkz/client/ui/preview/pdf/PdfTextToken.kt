package cn.fennoren.jxkz.client.ui.preview.pdf

/**
 * PDF 文本 token，包含文本内容和位置信息（PDF 坐标系）
 */
data class PdfTextToken(
    val pageIndex: Int,
    val text: String,
    val left: Float,
    val bottom: Float,
    val right: Float,
    val top: Float
) {
    val width: Float get() = right - left
    /**
     * y grows downward (PDFBox's yDirAdj), but top holds the larger value, so height stays positive.
     */
    val height: Float get() = top - bottom
    val midX: Float get() = (left + right) / 2f
    val midY: Float get() = (bottom + top) / 2f
}
