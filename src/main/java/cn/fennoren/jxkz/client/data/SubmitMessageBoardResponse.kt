/*
 * Reply to a message-board submission; every field is optional, and deduped defaults to false.
 */
package cn.fennoren.jxkz.client.data

data class SubmitMessageBoardResponse(
    val id: String? = null,
    val receiptNo: String? = null,
    val status: String? = null,
    val deduped: Boolean = false,
    val message: String? = null
)
