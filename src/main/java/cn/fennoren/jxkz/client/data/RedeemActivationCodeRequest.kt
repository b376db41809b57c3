/*
 * Carries the single activation code to redeem; it cannot be null.
 */
package cn.fennoren.jxkz.client.data

data class RedeemActivationCodeRequest(
    val code: String,
)
