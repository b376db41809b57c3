package cn.fennoren.jxkz.client.data

/**
 * 调整用户库存请求
 */
data class AdjustUserPartQuantityRequest(
    val delta: Int
)
