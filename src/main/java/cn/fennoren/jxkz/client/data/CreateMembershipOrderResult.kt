/*
 * Holds the result of creating a membership order, with the order id, status codes, payment
 * content, price in cents and plan name.
 */
package cn.fennoren.jxkz.client.data

data class CreateMembershipOrderResult(
    val orderId: String? = null,
    val status: Int = 0,
    val channel: Int = 0,
    val presentation: Int = 0,
    val payContent: String? = null,
    val message: String? = null,
    val priceCents: Int = 0,
    val planDisplayName: String? = null,
)
