/*
 * One message-board entry with receipt number, body, status, admin reply and UTC timestamps as
 * strings; isSuspect defaults to false.
 */
package cn.fennoren.jxkz.client.data

data class MessageBoardItemDto(
    val id: String? = null,
    val receiptNo: String? = null,
    val body: String? = null,
    val status: String? = null,
    val adminReply: String? = null,
    val isSuspect: Boolean = false,
    val clientKind: String? = null,
    val submittedAtUtc: String? = null,
    val updatedAtUtc: String? = null,
)
