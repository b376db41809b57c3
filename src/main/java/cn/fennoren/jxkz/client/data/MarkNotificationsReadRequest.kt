/*
 * Holds notification ids, null by default, plus a markAll flag defaulting to false.
 */
package cn.fennoren.jxkz.client.data

import com.google.gson.annotations.SerializedName

data class MarkNotificationsReadRequest(
    val ids: List<String>? = null,
    @SerializedName("markAll") val markAll: Boolean = false
)
