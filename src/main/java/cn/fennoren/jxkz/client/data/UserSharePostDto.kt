package cn.fennoren.jxkz.client.data

/** 笔记分享帖（提交审核后）；status 见 UserShareOptions.statusLabel。 */
data class UserSharePostDto(
    val id: String? = null,
    val sourceNoteId: String? = null,
    val shareTitle: String? = null,
    val status: Int = 0,
)
