/*
 * One membership plan read by Gson; priceCents is in cents, the unit MembershipLabels.priceYuan
 * expects, and enabled defaults to true.
 */
package cn.fennoren.jxkz.client.data

import com.google.gson.annotations.SerializedName

data class MembershipPlanDto(
    val planId: String? = null,
    val tier: Int = 0,
    val durationDays: Int = 0,
    val priceCents: Int = 0,
    val displayName: String? = null,
    val description: String? = null,
    @SerializedName("enabled")
    val enabled: Boolean = true,
    @SerializedName("isPermanent")
    val isPermanent: Boolean = false,
)
