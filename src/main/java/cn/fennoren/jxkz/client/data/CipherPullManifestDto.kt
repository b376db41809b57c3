/*
 * Stores shardCount separately from the shards list; omitted values default to zero or null.
 */
package cn.fennoren.jxkz.client.data

data class CipherPullManifestDto(
    val protocolVersion: Int = 0,
    val shardCount: Int = 0,
    val shards: List<CipherPullShardDto>? = null,
)
