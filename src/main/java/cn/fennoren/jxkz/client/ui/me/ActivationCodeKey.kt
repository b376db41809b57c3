package cn.fennoren.jxkz.client.ui.me

import cn.fennoren.jxkz.client.data.UploadRewardActivationCodeItemDto

/**
 * Stable list key for an activation code item.
 */
internal fun activationCodeKey(item: UploadRewardActivationCodeItemDto): String = item.id ?: item.code ?: item.hashCode().toString()
