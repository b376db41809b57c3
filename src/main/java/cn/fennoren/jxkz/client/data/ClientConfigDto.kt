/*
 * Holds client configuration decoded from JSON with Gson: marquee and window text, login
 * announcement content, and desktop and Android update fields.
 */
package cn.fennoren.jxkz.client.data

import com.google.gson.annotations.SerializedName

data class ClientConfigDto(
    val marqueeText: String? = null,
    val latestClientVersion: String? = null,
    val windowTitle: String? = null,
    @SerializedName("forceClientUpdate") val forceClientUpdate: Boolean = false,
    @SerializedName("loginAnnouncementEnabled") val loginAnnouncementEnabled: Boolean = true,
    val loginAnnouncementTitle: String? = null,
    val loginAnnouncementBody: String? = null,
    val latestAndroidClientVersion: String? = null,
    val androidUpdatePackageUrl: String? = null,
    val androidUpdatePackageSha256: String? = null,
    @SerializedName("forceAndroidClientUpdate") val forceAndroidClientUpdate: Boolean = false
)
