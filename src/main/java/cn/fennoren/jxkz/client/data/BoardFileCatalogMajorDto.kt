/*
 * Holds one top-level category with its name, file count and order key; its two child lists may
 * each be null.
 */
package cn.fennoren.jxkz.client.data

data class BoardFileCatalogMajorDto(
    val name: String? = null,
    val fileCount: Int = 0,
    /** 排序用的整型键。 */
    val displayOrder: Int? = null,
    /** 大类下直属的构件目录。 */
    val components: List<BoardFileCatalogComponentDto>? = null,
    /** [components] 之外的下级类目。 */
    val subCategories: List<BoardFileCatalogSubDto>? = null,
)
