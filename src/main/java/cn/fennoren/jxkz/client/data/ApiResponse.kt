package cn.fennoren.jxkz.client.data

/**
 * API 响应数据类
 */

data class ApiResponse<T>(
    val success: Boolean = false,
    val message: String? = null,
    val data: T? = null
)
