package cn.fennoren.jxkz.client.data

/** 目录树：文件总数与各大类。 */
data class BoardFileCatalogDto(
    val fileCount: Int = 0,
    val majors: List<BoardFileCatalogMajorDto>? = null,
)
