/*
 * Carries one page of a part listing: the echoed filter, paging counters, stock totals, and a
 * parts list that may be null.
 */
package cn.fennoren.jxkz.client.data

import com.google.gson.annotations.SerializedName

data class UserPartListPageDto(
    val category: String? = null,
    @SerializedName("lowStockOnly") val lowStockOnly: Boolean = false,
    val page: Int = 1,
    val pageSize: Int = 100,
    val totalCount: Int = 0,
    val totalQuantity: Int = 0,
    val lowStockCount: Int = 0,
    val totalPages: Int = 0,
    val parts: List<UserPartDto>? = null
)
