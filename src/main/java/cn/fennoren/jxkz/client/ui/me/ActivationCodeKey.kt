package cn.fennoren.jxkz.client.ui.me

import cn.fennoren.jxkz.client.data.UploadRewardActivationCodeItemDto

/**
 * Stable list key for an activation code item.
 */
internal fun activationCodeKey(it: UploadRewardActivationCodeItemDto): String = it.id ?: it.code ?: it.hashCode().toString()
