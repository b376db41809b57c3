/*
 * Carries a single unread notification count, which defaults to zero.
 */
package cn.fennoren.jxkz.client.data

data class UnreadNotificationCountResponse(
    val unreadCount: Int = 0
)
