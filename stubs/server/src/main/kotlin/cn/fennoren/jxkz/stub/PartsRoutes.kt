// Stand-in for the service's parts inventory (我的元件库): each user's personal parts library and
// the company libraries (inventory teams) a user belongs to, kept in memory and seeded from
// stubs/server/seed/parts.json. It is no real inventory service.
package cn.fennoren.jxkz.stub

import com.google.gson.JsonObject
import java.time.Instant
import java.util.concurrent.atomic.AtomicInteger

class Part(val id: String, val ownerUserId: String, val teamId: String?, val createdAtUtc: String) {
    var partNumber = ""
    var category = ""
    var silkMarks: List<String> = emptyList()
    var packageName: String? = null
    var specSummary: String? = null
    var quantity = 0
    var minStock = 0
    var unitPrice: Double? = null
    var shelfLocation: String? = null
    var unit: String? = null
    var brand: String? = null
    var notes: String? = null
    var updatedAtUtc = createdAtUtc

    /** Takes the fields of a create or update body; 型号 and 分类 are required, counts not negative. */
    fun fill(o: JsonObject) {
        fun s(k: String) = o.get(k)?.takeIf { !it.isJsonNull }?.asString?.trim()?.ifEmpty { null }
        val number = s("partNumber") ?: throw ApiError(400, "型号不能为空")
        if (number.length > 120) throw ApiError(400, "型号不能超过 120 个字符")
        val q = o.get("quantity")?.takeIf { !it.isJsonNull }?.asInt ?: 0
        val min = o.get("minStock")?.takeIf { !it.isJsonNull }?.asInt ?: 0
        if (q < 0 || min < 0) throw ApiError(400, "数量和安全库存不能为负数")
        partNumber = number
        category = s("category") ?: throw ApiError(400, "分类不能为空")
        silkMarks = o.get("silkMarks")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString }.orEmpty()
        packageName = s("package")
        specSummary = s("specSummary")
        quantity = q
        minStock = min
        unitPrice = o.get("unitPrice")?.takeIf { !it.isJsonNull }?.asDouble
        shelfLocation = s("shelfLocation")
        unit = s("unit")
        brand = s("brand")
        notes = s("notes")
    }

    val isLowStock: Boolean get() = quantity < minStock

    /**
     * reservedQuantity is always 0 and currency is CNY whenever a price is set, since this stub
     * keeps no reservations and no other currency.
     */
    fun dto(): Map<String, Any?> = mapOf(
        "id" to id, "partNumber" to partNumber, "category" to category, "silkMarks" to silkMarks,
        "package" to packageName, "specSummary" to specSummary, "quantity" to quantity, "minStock" to minStock,
        "unitPrice" to unitPrice, "currency" to unitPrice?.let { "CNY" }, "shelfLocation" to shelfLocation,
        "unit" to unit, "brand" to brand, "notes" to notes, "createdAtUtc" to createdAtUtc,
        "updatedAtUtc" to updatedAtUtc, "isLowStock" to isLowStock, "reservedQuantity" to 0,
    )
}

class InventoryTeam(val id: String, val name: String, val ownerUserId: String, val createdAtUtc: String) {
    /**
     * Members come only from the owner and the seed's memberUserIds; no route here invites, adds
     * or removes one.
     */
    val memberUserIds = mutableSetOf(ownerUserId)
}

class PartsStore(state: StubState) {
    val parts = LinkedHashMap<String, Part>()
    val teams = LinkedHashMap<String, InventoryTeam>()
    private val ids = AtomicInteger(0)

    init {
        val seed = state.seed("parts")?.asJsonObject
        seed?.getAsJsonArray("teams")?.forEach {
            val o = it.asJsonObject
            val t = InventoryTeam(o["id"].asString, o["name"].asString, o["ownerUserId"].asString, o["createdAtUtc"].asString)
            o.getAsJsonArray("memberUserIds")?.forEach { m -> t.memberUserIds += m.asString }
            teams[t.id] = t
        }
        seed?.getAsJsonArray("parts")?.forEach {
            val o = it.asJsonObject
            val p = Part(o["id"].asString, o["ownerUserId"].asString, o["teamId"]?.takeIf { t -> !t.isJsonNull }?.asString, o["createdAtUtc"].asString)
            p.fill(o)
            parts[p.id] = p
        }
    }

    fun newId(prefix: String) = "$prefix-new-${ids.incrementAndGet()}"

    fun team(c: Call, teamId: String): InventoryTeam {
        val t = teams[teamId] ?: throw ApiError(404, "公司库不存在")
        if (c.user.userId !in t.memberUserIds) throw ApiError(403, "不是该公司库的成员")
        return t
    }

    /** A personal part of the signed-in user. */
    fun personal(c: Call): Part =
        parts[c.param("id")]?.takeIf { it.teamId == null && it.ownerUserId == c.user.userId } ?: throw ApiError(404, "元件不存在")

    /**
     * Only two roles exist here: the owner alone can approve and manage, and every member, owner
     * included, can redeem and adjust directly.
     */
    fun teamDto(t: InventoryTeam, userId: String): Map<String, Any?> {
        val owner = t.ownerUserId == userId
        return mapOf(
            "id" to t.id, "name" to t.name, "ownerUserId" to t.ownerUserId, "myRoles" to if (owner) "owner" else "member",
            "canApprove" to owner, "canRedeem" to true, "canManage" to owner, "canDirectAdjust" to true,
            "memberCount" to t.memberUserIds.size, "partCount" to parts.values.count { it.teamId == t.id },
            "createdAtUtc" to t.createdAtUtc,
        )
    }

    fun adjust(p: Part, c: Call): Map<String, Any?> {
        val delta = c.int("delta") ?: throw ApiError(400, "缺少调整数量")
        if (p.quantity + delta < 0) throw ApiError(400, "库存不足，当前 ${p.quantity}")
        p.quantity += delta
        p.updatedAtUtc = Instant.now().toString()
        return p.dto()
    }
}

fun registerPartsRoutes(r: Router) {
    fun store(c: Call) = c.state.area("parts") { PartsStore(it) }

    r.get("api/user-parts/list") { c ->
        val s = store(c)
        synchronized(s) {
            val teamId = c.query["teamId"]?.ifBlank { null }
            teamId?.let { s.team(c, it) }
            val category = c.query["category"]?.ifBlank { null }
            val base = s.parts.values.filter { p ->
                (if (teamId != null) p.teamId == teamId else p.teamId == null && p.ownerUserId == c.user.userId) &&
                    (category == null || p.category == category)
            }
            val lowStockOnly = c.query["lowStockOnly"] == "true"
            val matched = if (lowStockOnly) base.filter { it.isLowStock } else base
            val page = (c.query["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
            val pageSize = (c.query["pageSize"]?.toIntOrNull() ?: 100).coerceIn(1, 500)
            mapOf(
                "category" to category, "lowStockOnly" to lowStockOnly, "page" to page, "pageSize" to pageSize,
                "totalCount" to matched.size, "totalQuantity" to matched.sumOf { it.quantity },
                "lowStockCount" to base.count { it.isLowStock }, "totalPages" to (matched.size + pageSize - 1) / pageSize,
                "parts" to matched.drop((page - 1) * pageSize).take(pageSize).map { it.dto() },
            )
        }
    }
    r.get("api/user-parts/{id}") { c -> store(c).let { s -> synchronized(s) { s.personal(c).dto() } } }
    r.post("api/user-parts") { c ->
        val s = store(c)
        synchronized(s) {
            val p = Part(s.newId("part"), c.user.userId, null, Instant.now().toString()).apply { fill(c.json) }
            s.parts[p.id] = p
            p.dto()
        }
    }
    r.put("api/user-parts/{id}") { c ->
        val s = store(c)
        synchronized(s) {
            val p = s.personal(c)
            p.fill(c.json)
            p.updatedAtUtc = Instant.now().toString()
            p.dto()
        }
    }
    r.delete("api/user-parts/{id}") { c ->
        val s = store(c)
        synchronized(s) { s.parts.remove(s.personal(c).id); null }
    }
    r.post("api/user-parts/{id}/adjust") { c -> store(c).let { s -> synchronized(s) { s.adjust(s.personal(c), c) } } }

    r.get("api/inventory-teams") { c ->
        val s = store(c)
        synchronized(s) { s.teams.values.filter { c.user.userId in it.memberUserIds }.map { s.teamDto(it, c.user.userId) } }
    }
    r.post("api/inventory-teams") { c ->
        val s = store(c)
        val name = c.str("name")?.trim().orEmpty()
        if (name.isEmpty()) throw ApiError(400, "名称不能为空")
        synchronized(s) {
            if (s.teams.values.any { it.name == name && c.user.userId in it.memberUserIds }) throw ApiError(400, "已有同名公司库")
            val t = InventoryTeam(s.newId("team"), name, c.user.userId, Instant.now().toString())
            s.teams[t.id] = t
            s.teamDto(t, c.user.userId)
        }
    }
    r.post("api/inventory-teams/{teamId}/parts") { c ->
        val s = store(c)
        synchronized(s) {
            val t = s.team(c, c.param("teamId"))
            val p = Part(s.newId("part"), c.user.userId, t.id, Instant.now().toString()).apply { fill(c.json) }
            s.parts[p.id] = p
            p.dto()
        }
    }
    r.post("api/inventory-teams/{teamId}/parts/{partId}/adjust") { c ->
        val s = store(c)
        synchronized(s) {
            val t = s.team(c, c.param("teamId"))
            val p = s.parts[c.param("partId")]?.takeIf { it.teamId == t.id } ?: throw ApiError(404, "元件不存在")
            s.adjust(p, c)
        }
    }
}
