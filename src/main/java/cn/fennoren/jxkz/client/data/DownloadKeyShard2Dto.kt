package cn.fennoren.jxkz.client.data

/**
 * 扫码下载：key-shard2 响应。
 */
data class DownloadKeyShard2Dto(
    val keyShard2Base64: String? = null,
    val keyAssembleDeadlineUtc: String? = null,
    val ticketNonce: String? = null,
)
