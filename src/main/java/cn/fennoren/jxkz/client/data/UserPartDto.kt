/*
 * Holds one user-owned part record decoded by Gson. Text fields are nullable, while counts, prices
 * and flags have declared defaults. The package name can arrive under either of two keys.
 */
package cn.fennoren.jxkz.client.data

import com.google.gson.annotations.SerializedName

data class UserPartDto(
    val id: String? = null,
    val partNumber: String? = null,
    val category: String? = null,
    val silkMarks: List<String>? = null,
    val packageName: String? = null,
    @SerializedName(value = "package", alternate = ["Package"])
    val packageAlt: String? = null,
    val specSummary: String? = null,
    val quantity: Int = 0,
    val minStock: Int = 0,
    val unitPrice: Double? = null,
    val currency: String? = null,
    val shelfLocation: String? = null,
    val unit: String? = null,
    val brand: String? = null,
    val notes: String? = null,
    val createdAtUtc: String? = null,
    val updatedAtUtc: String? = null,
    @SerializedName("isLowStock") val isLowStock: Boolean = false,
    val reservedQuantity: Int = 0
) {
    /**
     * Prefers packageName and falls back to packageAlt, so a record carrying only the package or
     * Package key still shows a package. It is null when both are absent.
     */
    val displayPackage: String?
        get() = packageName ?: packageAlt
}
