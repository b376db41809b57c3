/*
 * Body of a message-board post, with optional contact and client details; the client kind defaults
 * to "android".
 */
package cn.fennoren.jxkz.client.data

data class SubmitMessageBoardRequest(
    val body: String,
    val contact: String? = null,
    val clientKind: String? = "android",
    val clientVersion: String? = null,
    val deviceHint: String? = null
)
