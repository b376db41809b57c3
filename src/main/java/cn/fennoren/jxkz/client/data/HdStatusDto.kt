/*
 * Holds a status payload parsed with Gson: an effective score against an unlock threshold, unlock
 * and permission flags, expiry timestamps kept as strings, and optional notice texts.
 */
package cn.fennoren.jxkz.client.data

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin emits a no-argument constructor that Gson can use. Keys
 * missing from the JSON then stay false, zero or null. The two trial-redeem flags are the
 * exception and default to true.
 */
data class HdStatusDto(
    val effectiveScore: Double = 0.0,
    val unlockThreshold: Double = 0.0,
    @SerializedName("isUnlocked") val isUnlocked: Boolean = false,
    val unlockSource: Int = 0,
    val gapHintText: String? = null,
    val yearDowngradeNotice: String? = null,
    @SerializedName("hdPaidUnlockEnabled") val hdPaidUnlockEnabled: Boolean = false,
    val membershipExpiresAtUtc: String? = null,
    val premiumExpiresAtUtc: String? = null,
    @SerializedName("contributionGateEnabled") val contributionGateEnabled: Boolean = false,
    @SerializedName("canUseAutoAnalyze") val canUseAutoAnalyze: Boolean = false,
    @SerializedName("canRedeemBasicTrial") val canRedeemBasicTrial: Boolean = true,
    @SerializedName("canRedeemPremiumTrial") val canRedeemPremiumTrial: Boolean = true,
    val boardDrawingAccessBlockedMessage: String? = null,
    val uploadRewardCodesEarned: Int = 0,
)
