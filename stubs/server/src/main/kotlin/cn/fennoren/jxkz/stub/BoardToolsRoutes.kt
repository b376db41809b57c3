// Stand-in for the service's board tools: a board file's recommended measuring points (时序) and
// its repair cases, seeded from stubs/server/seed/boardtools.json and keyed by board file id.
// Cases show when approved (status 1) or submitted by the signed-in user. It is no real service.
package cn.fennoren.jxkz.stub

import com.google.gson.JsonObject

class BoardToolsStore(state: StubState) {
    private val seed: JsonObject = state.seed("boardtools")?.asJsonObject ?: JsonObject()
    val probes: JsonObject = seed.getAsJsonObject("recommendedProbes") ?: JsonObject()
    val cases: List<JsonObject> = seed.getAsJsonArray("repairCases")?.map { it.asJsonObject }.orEmpty()
}

private fun boardTools(c: Call) = c.state.area("boardtools") { BoardToolsStore(it) }

fun registerBoardToolsRoutes(r: Router) {
    r.get("api/recommended-probes/by-board/{boardFileId}") { c ->
        c.user
        val id = c.param("boardFileId")
        val list = boardTools(c).probes.getAsJsonObject(id) ?: throw ApiError(404, "该板卡暂无推荐时序")
        list.deepCopy().apply {
            addProperty("boardFileId", id)
            val items = getAsJsonArray("items")?.sortedBy { it.asJsonObject["order"]?.asInt ?: 0 }.orEmpty()
            add("items", gson.toJsonTree(items))
        }
    }
    r.get("api/repair-cases/by-board/{boardFileId}") { c ->
        val userId = c.user.userId
        val id = c.param("boardFileId")
        val page = (c.query["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val pageSize = (c.query["pageSize"]?.toIntOrNull() ?: 30).coerceIn(1, 100)
        val all = boardTools(c).cases.filter {
            it["boardFileId"]?.asString == id && (it["status"]?.asInt == 1 || it["submitterUserId"]?.asString == userId)
        }.sortedByDescending { it["createdAtUtc"]?.asString.orEmpty() }
        mapOf(
            "items" to all.drop((page - 1) * pageSize).take(pageSize).map { o -> o.deepCopy().apply { remove("boardFileId"); remove("submitterUserId") } },
            "totalCount" to all.size, "page" to page, "pageSize" to pageSize,
        )
    }
}
