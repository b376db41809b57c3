/*
 * Request body for a new part: the part number and category are required, and both stock counts
 * default to zero.
 */
package cn.fennoren.jxkz.client.data

import com.google.gson.annotations.SerializedName

data class CreateUserPartRequest(
    val partNumber: String,
    val category: String,
    val silkMarks: List<String>? = null,
    @SerializedName("package") val packageName: String? = null,
    val specSummary: String? = null,
    val quantity: Int = 0,
    val minStock: Int = 0,
    val unitPrice: Double? = null,
    val shelfLocation: String? = null,
    val unit: String? = null,
    val brand: String? = null,
    val notes: String? = null,
)
