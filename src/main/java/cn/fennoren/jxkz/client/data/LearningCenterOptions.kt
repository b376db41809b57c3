/*
 * Supplies fixed learning-center choices: category names, labels for status codes, and length caps
 * for titles and summaries.
 */
package cn.fennoren.jxkz.client.data

object LearningCenterOptions {
    val categories: List<String> = listOf("维修技巧", "电路原理", "工具使用", "案例分享", "其它")

    /**
     * Codes 0 to 4 get fixed labels. Any other code, such as 7, returns a generic prefix followed
     * by that number.
     */
    fun statusLabel(status: Int): String = when (status) {
        0 -> "待审"
        1 -> "已通过"
        2 -> "已驳回"
        3 -> "已删除"
        4 -> "草稿"
        else -> "状态$status"
    }

    const val TitleMax = 200
    const val SummaryMax = 500
}
