/*
 * Holds a subcategory's name, file count and nullable component list.
 */
package cn.fennoren.jxkz.client.data

data class BoardFileCatalogSubDto(
    val name: String? = null,
    val fileCount: Int = 0,
    val components: List<BoardFileCatalogComponentDto>? = null,
)
