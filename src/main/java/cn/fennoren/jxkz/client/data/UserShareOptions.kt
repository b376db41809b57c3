/*
 * Fixed category lists for shares, plus display labels for numeric status codes.
 */
package cn.fennoren.jxkz.client.data

object UserShareOptions {
    val deviceCategories = listOf("笔记本", "台式机", "手机", "平板", "服务器/工控", "其它")
    val contentCategories = listOf("主板", "显卡", "显示器", "电源", "接口/排线", "维修案例", "图纸资料", "经验技巧", "其它")

    /**
     * Codes 0 to 3 get fixed labels; any other code, such as 7, gets the prefix followed by 7.
     */
    fun statusLabel(status: Int): String = when (status) {
        0 -> "待审"
        1 -> "已通过"
        2 -> "已驳回"
        3 -> "已下架"
        else -> "状态$status"
    }
}
