package cn.fennoren.jxkz.client.data

/**
 * One unread notification; its id is what MarkNotificationsReadRequest sends back.
 */
data class NotificationDto(
    val id: String = "",
    val title: String? = null,
    val body: String? = null,
    val createdAtUtc: String? = null,
)
