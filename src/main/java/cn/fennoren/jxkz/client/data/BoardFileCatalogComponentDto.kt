/*
 * Groups a component's file count with the root nodes of its brand tree.
 */
package cn.fennoren.jxkz.client.data

data class BoardFileCatalogComponentDto(
    val name: String? = null,
    val deviceCategory: String? = null,
    val fileCount: Int = 0,
    val brands: List<BoardFileCatalogBrandDto>? = null
)
