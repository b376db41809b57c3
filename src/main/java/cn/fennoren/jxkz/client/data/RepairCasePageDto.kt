/*
 * One page of repair cases with the total count; items may be null, and defaults are page 1 of 30.
 */
package cn.fennoren.jxkz.client.data

data class RepairCasePageDto(
    val items: List<RepairCaseDto>? = null,
    val totalCount: Int = 0,
    val page: Int = 1,
    val pageSize: Int = 30
)
