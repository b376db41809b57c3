package cn.fennoren.jxkz.client.data

/** 云端推荐项表 DTO。 */
data class BoardFileRecommendedProbeListDto(
    val boardFileId: String? = null,
    val title: String? = null,
    val note: String? = null,
    val version: Int = 0,
    val updatedAtUtc: String? = null,
    val items: List<ProbeListItemDto>? = null,
)
