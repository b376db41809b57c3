package cn.fennoren.jxkz.client.data

/** 学习中心帖子分页响应。 */
data class LearningCenterPostPageDto(
    val items: List<LearningCenterPostListItemDto>? = null,
    val total: Int = 0,
    val page: Int = 1,
    val pageSize: Int = 30
)
