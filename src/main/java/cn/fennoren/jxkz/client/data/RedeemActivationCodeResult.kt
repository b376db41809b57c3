/*
 * Outcome of redeeming a code: membership tier, trial flag, expiry timestamps kept as strings, and
 * a message.
 */
package cn.fennoren.jxkz.client.data

import com.google.gson.annotations.SerializedName

data class RedeemActivationCodeResult(
    val tier: Int = 0,
    @SerializedName("isTrial")
    val isTrial: Boolean = false,
    val membershipExpiresAtUtc: String? = null,
    val premiumExpiresAtUtc: String? = null,
    val message: String? = null,
)
