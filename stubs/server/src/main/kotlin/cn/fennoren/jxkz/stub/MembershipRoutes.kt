// Stand-in for the service's membership shop and its billing and licence parts, seeded from
// stubs/server/seed/membership.json. Orders get a QR pay content but are never paid (no billing
// service behind them), and every activation code is refused (no licence service behind it).
// Also the user's upload-reward codes and uploads, per user from the seed. It is no real shop.
package cn.fennoren.jxkz.stub

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.concurrent.ConcurrentHashMap

class MembershipOrder(val orderId: String, val userId: String)

fun registerMembershipRoutes(r: Router) {
    fun store(c: Call): JsonObject = c.state.seed("membership")!!.asJsonObject["store"].asJsonObject
    fun perUser(c: Call, key: String): JsonArray =
        c.state.seed("membership")!!.asJsonObject[key].asJsonObject[c.user.userName]?.asJsonArray ?: JsonArray()
    fun orders(c: Call) = c.state.area("membership-orders") { ConcurrentHashMap<String, MembershipOrder>() }

    r.get("api/client/membership/store") { c -> c.user; store(c) }
    r.post("api/client/membership/orders") { c ->
        val shop = store(c)
        val plan = shop["plans"].asJsonArray.map { it.asJsonObject }
            .firstOrNull { it["planId"].asString == c.str("planId") && (it["enabled"]?.asBoolean ?: true) }
            ?: throw ApiError(400, "套餐不存在或已停售")
        val channel = c.int("channel") ?: -1
        val available = when (channel) {
            0 -> shop["alipayAvailable"].asBoolean
            1 -> shop["weChatAvailable"].asBoolean
            else -> false
        }
        if (!shop["purchaseEnabled"].asBoolean || !available) throw ApiError(400, "该支付方式暂不可用")
        val order = MembershipOrder("MO" + StubState.randomB64(9), c.user.userId)
        orders(c)[order.orderId] = order
        val price = plan["priceCents"].asInt
        mapOf(
            "orderId" to order.orderId, "status" to 0, "channel" to channel, "presentation" to 2,
            "payContent" to "jxkz-stub-pay://order/${order.orderId}?channel=$channel&amount=$price",
            "message" to "订单已创建，请扫码支付", "priceCents" to price, "planDisplayName" to plan["displayName"].asString,
        )
    }
    r.get("api/client/membership/orders/{orderId}") { c ->
        val order = orders(c)[c.param("orderId")]?.takeIf { it.userId == c.user.userId } ?: throw ApiError(404, "订单不存在")
        mapOf("orderId" to order.orderId, "status" to 0, "message" to "订单待支付", "paidAtUtc" to null)
    }
    r.post("api/client/membership/redeem") { c ->
        c.user
        if (c.str("code").isNullOrBlank()) throw ApiError(400, "请输入激活码")
        throw ApiError(400, "激活码无效或已被使用")
    }
    r.get("api/client-files/upload-reward-codes") { c ->
        val items = perUser(c, "uploadRewardCodes")
        mapOf("items" to items, "totalCount" to items.size())
    }
    r.get("api/client-files/my-uploads") { c -> perUser(c, "uploads") }
}
