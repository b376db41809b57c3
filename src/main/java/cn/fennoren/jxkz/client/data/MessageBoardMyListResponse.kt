/*
 * Wraps a list of message-board entries; items is null unless a list is given.
 */
package cn.fennoren.jxkz.client.data

data class MessageBoardMyListResponse(
    val items: List<MessageBoardItemDto>? = null,
)
