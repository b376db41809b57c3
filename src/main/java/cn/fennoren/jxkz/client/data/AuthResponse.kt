/*
 * Holds a login result read by Gson; since every field has a default, absent JSON keys yield null,
 * false or zero.
 */
package cn.fennoren.jxkz.client.data

import com.google.gson.annotations.SerializedName

/**
 * Times stay raw strings and keys stay Base64 text, so callers must parse or decode them.
 */
data class AuthResponse(
    val token: String? = null,
    val userId: String? = null,
    val userName: String? = null,
    val displayName: String? = null,
    @SerializedName("isAdministrator") val isAdministrator: Boolean = false,
    val accessExpiresAtUtc: String? = null,
    val phoneNumber: String? = null,
    @SerializedName("phoneNumberVerified") val phoneNumberVerified: Boolean = false,
    val acceptedAgreementAtUtc: String? = null,
    val riskLevel: Int = 0,
    val tokenExpiresAtUtc: String? = null,
    val requestSigningKeyBase64: String? = null,
    val decoyDeviceKeyBase64: String? = null
)
