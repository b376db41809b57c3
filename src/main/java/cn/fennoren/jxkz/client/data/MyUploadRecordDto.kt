package cn.fennoren.jxkz.client.data

/**
 * One of the user's uploads. Every parameter has a default, so Gson can use the no-arg
 * constructor; a missing weight stays null rather than zero.
 */
data class MyUploadRecordDto(
    val id: String? = null,
    val originalFileName: String? = null,
    val uploadedAtUtc: String? = null,
    val reviewStatus: Int = 0,
    val deviceCategory: String? = null,
    val productReleaseYear: Int? = null,
    val fileSize: Long = 0L,
    val contributionCounted: Boolean = false,
    val currentWeight: Double? = null,
    val contributionRevokeReason: String? = null,
)
