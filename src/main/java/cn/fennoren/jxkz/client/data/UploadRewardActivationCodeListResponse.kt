/*
 * Pairs an optional item list with a count defaulting to zero.
 */
package cn.fennoren.jxkz.client.data

data class UploadRewardActivationCodeListResponse(
    val items: List<UploadRewardActivationCodeItemDto>? = null,
    val totalCount: Int = 0,
)
