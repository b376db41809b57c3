/*
 * Membership order status with an integer code and optional text fields.
 */
package cn.fennoren.jxkz.client.data

data class MembershipOrderStatusDto(
    val orderId: String? = null,
    val status: Int = 0,
    val message: String? = null,
    val paidAtUtc: String? = null,
)
