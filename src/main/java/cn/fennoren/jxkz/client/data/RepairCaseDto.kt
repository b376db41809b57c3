/*
 * Describes one repair case; status and source are integer codes defaulting to zero, and the
 * timestamp stays a string.
 */
package cn.fennoren.jxkz.client.data

data class RepairCaseDto(
    val id: String? = null,
    val title: String? = null,
    val url: String? = null,
    val note: String? = null,
    val status: Int = 0,
    val source: Int = 0,
    val submitterDisplayName: String? = null,
    val reviewNote: String? = null,
    val createdAtUtc: String? = null,
)
