package cn.fennoren.jxkz.client.data

/** 上传奖励激活码条目 */
data class UploadRewardActivationCodeItemDto(
    val id: String? = null,
    val code: String? = null,
    val displayStatus: Int = 0,
    val displayStatusText: String? = null,
    val validUntilUtc: String? = null,
    val createdAtUtc: String? = null,
    val redeemedAtUtc: String? = null,
    val redeemedFromIpAddress: String? = null
)
