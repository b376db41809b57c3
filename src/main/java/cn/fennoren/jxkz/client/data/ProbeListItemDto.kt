/*
 * Holds one probe list row read by Gson, with every field defaulted so absent keys leave null,
 * zero or false.
 */
package cn.fennoren.jxkz.client.data

import com.google.gson.annotations.SerializedName

data class ProbeListItemDto(
    val order: Int = 0,
    val netName: String? = null,
    val refDes: String? = null,
    val pinName: String? = null,
    val pinId: String? = null,
    val category: String? = null,
    val voltage: String? = null,
    @SerializedName("isManual")
    val isManual: Boolean = false,
    val abnormalReason: String? = null,
)
