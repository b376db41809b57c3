/*
 * Describes a brand node whose children list nests the same type, building a tree of any depth.
 */
package cn.fennoren.jxkz.client.data

import com.google.gson.annotations.SerializedName

data class BoardFileCatalogBrandDto(
    val name: String? = null,
    val fileCount: Int = 0,
    val fullBrandName: String? = null,
    @SerializedName("isFileLeaf") val isFileLeaf: Boolean = false,
    val children: List<BoardFileCatalogBrandDto>? = null
)
