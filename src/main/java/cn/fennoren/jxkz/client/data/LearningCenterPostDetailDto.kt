package cn.fennoren.jxkz.client.data

import com.google.gson.annotations.SerializedName

/** 学习中心帖子详情。 */
data class LearningCenterPostDetailDto(
    val id: String? = null,
    val title: String? = null,
    val category: String? = null,
    val summary: String? = null,
    val contentHtml: String? = null,
    val authorDisplayName: String? = null,
    val authorUserId: String? = null,
    val createdAtUtc: String? = null,
    @SerializedName("isPinned") val isPinned: Boolean = false,
    val hotScore: Int = 0,
    val viewCount: Int = 0,
    val replyCount: Int = 0,
    val status: Int = 0,
    val reviewNote: String? = null
)
