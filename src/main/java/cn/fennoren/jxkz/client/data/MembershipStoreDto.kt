/*
 * Membership store settings read by Gson: feature switches, payment-channel flags, plans and a
 * hint, with every switch defaulting to false.
 */
package cn.fennoren.jxkz.client.data

import com.google.gson.annotations.SerializedName

data class MembershipStoreDto(
    @SerializedName("activationRedeemEnabled")
    val activationRedeemEnabled: Boolean = false,
    @SerializedName("purchaseEnabled")
    val purchaseEnabled: Boolean = false,
    @SerializedName("alipayAvailable")
    val alipayAvailable: Boolean = false,
    @SerializedName(value = "weChatAvailable", alternate = ["wechatAvailable", "WeChatAvailable"])
    val weChatAvailable: Boolean = false,
    val plans: List<MembershipPlanDto>? = null,
    val statusHint: String? = null,
)
