package cn.fennoren.jxkz.client.ui.preview.pdf

/**
 * 页面尺寸
 */
data class PdfPageSize(
    val width: Float,
    val height: Float
)
