/*
 * Request pairing a membership plan id with an integer channel for an order.
 */
package cn.fennoren.jxkz.client.data

data class CreateMembershipOrderRequest(
    val planId: String,
    val channel: Int
)
