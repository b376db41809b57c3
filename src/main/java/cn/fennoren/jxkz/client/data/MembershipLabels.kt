/*
 * Maps numeric membership codes and cent amounts to Chinese display strings, and names shared
 * channel, order-status and presentation codes.
 */
package cn.fennoren.jxkz.client.data

object MembershipLabels {
    const val ChannelAlipay = 0
    const val ChannelWeChat = 1

    const val OrderPaid = 1

    const val PresentationQr = 2
    const val PresentationRedirect = 3

    fun priceYuan(cents: Int): String {
        val yuan = cents / 100.0
        // Whole yuan drop the decimals, e.g. 1200 cents gives ¥12; otherwise two places are shown,
        // e.g. 1250 gives ¥12.50.
        return if (cents % 100 == 0) "¥${cents / 100}" else String.format("¥%.2f", yuan)
    }

    fun reviewStatus(status: Int): String =
        when (status) {
            0 -> "待审"
            1 -> "已通过"
            2 -> "已驳回"
            else -> "状态$status"
        }

    fun tier(tier: Int): String =
        when (tier) {
            0 -> "普通会员"
            1 -> "高级会员"
            else -> "未开通"
        }

    fun unlockSource(source: Int): String =
        when (source) {
            1 -> "贡献解锁"
            2 -> "会员开通"
            3 -> "管理员开通"
            4 -> "高级会员"
            else -> "未解锁"
        }
}
