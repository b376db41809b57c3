/*
 * Holds one team record parsed with Gson, with the caller's permission flags, member and part
 * counts. Because every field has a default, a missing key leaves each permission false and each
 * count zero.
 */
package cn.fennoren.jxkz.client.data

import com.google.gson.annotations.SerializedName

data class InventoryTeamDto(
    val id: String? = null,
    val name: String? = null,
    val ownerUserId: String? = null,
    val myRoles: String? = null,
    @SerializedName("canApprove") val canApprove: Boolean = false,
    @SerializedName("canRedeem") val canRedeem: Boolean = false,
    @SerializedName("canManage") val canManage: Boolean = false,
    @SerializedName("canDirectAdjust") val canDirectAdjust: Boolean = false,
    val memberCount: Int = 0,
    val partCount: Int = 0,
    val createdAtUtc: String? = null,
)
