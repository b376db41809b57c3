package cn.fennoren.jxkz.client.ui.preview

/**
 * 预览目标文件引用，可附带页内定位关键词 [locateQuery] 与定位序号 [locateSeq]。
 */
data class PreviewFileRef(
    val id: String,
    val originalFileName: String? = null,
    val fileKind: Int = 0,
    val locateQuery: String? = null,
    val locateSeq: Long = 0L,
)
