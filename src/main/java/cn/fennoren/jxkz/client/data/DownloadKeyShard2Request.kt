package cn.fennoren.jxkz.client.data

/**
 * 扫码下载：key-shard2 请求体。
 */
data class DownloadKeyShard2Request(
    val ticket: String,
    val hostAttestationBase64: String? = null,
    val hostDirFingerprint: String? = null,
)
