/*
 * Describes one shard by id, order, byte size and URL; every field has a default.
 */
package cn.fennoren.jxkz.client.data

data class CipherPullShardDto(
    val shardId: String? = null,
    val order: Int = 0,
    val sizeBytes: Long = 0L,
    val downloadUrl: String? = null,
)
