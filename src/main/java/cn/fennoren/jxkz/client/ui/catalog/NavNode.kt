/*
 * Each node type wraps the catalog data for one navigation level: the whole catalog, a major, a
 * component, a sub, a brand, or a list of files.
 */
package cn.fennoren.jxkz.client.ui.catalog

import cn.fennoren.jxkz.client.data.BoardFileCatalogBrandDto
import cn.fennoren.jxkz.client.data.BoardFileCatalogComponentDto
import cn.fennoren.jxkz.client.data.BoardFileCatalogDto
import cn.fennoren.jxkz.client.data.BoardFileCatalogMajorDto
import cn.fennoren.jxkz.client.data.BoardFileCatalogSubDto
import cn.fennoren.jxkz.client.data.ClientFileListItemDto

internal sealed class NavNode {
    data class Root(val catalog: BoardFileCatalogDto) : NavNode()
    data class Major(val major: BoardFileCatalogMajorDto) : NavNode()
    data class Component(val component: BoardFileCatalogComponentDto) : NavNode()
    data class Sub(val sub: BoardFileCatalogSubDto) : NavNode()
    /**
     * Brand keeps its parent component next to the brand record, plus a separate display title.
     */
    data class Brand(
        val component: BoardFileCatalogComponentDto,
        val brand: BoardFileCatalogBrandDto,
        val title: String,
    ) : NavNode()

    /**
     * Files holds an already loaded file list, with the category and brand names as plain strings
     * instead of catalog records.
     */
    data class Files(
        val deviceCategory: String,
        val brandName: String,
        val title: String,
        val files: List<ClientFileListItemDto>,
    ) : NavNode()
}
