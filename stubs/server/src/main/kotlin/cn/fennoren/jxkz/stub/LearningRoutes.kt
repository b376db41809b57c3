// Stand-in for the service's learning center (学习中心): posts from stubs/server/seed/learning.json
// and the ones users write, kept in memory, each with a review status (0 待审, 1 已通过, 4 草稿);
// only approved posts are public. It is no real community service.
package cn.fennoren.jxkz.stub

import com.google.gson.JsonObject
import java.time.Instant
import java.util.concurrent.atomic.AtomicInteger

class LearningPost(val id: String, val authorUserId: String, val createdAtUtc: String) {
    var title = ""
    var category = ""
    var summary = ""
    var contentHtml = ""
    var status = 4
    var isPinned = false
    var hotScore = 0
    var viewCount = 0

    fun dto(state: StubState, withContent: Boolean): Map<String, Any?> = mapOf(
        "id" to id, "title" to title, "category" to category, "summary" to summary,
        "authorDisplayName" to state.users.values.firstOrNull { it.userId == authorUserId }?.displayName,
        "authorUserId" to authorUserId, "createdAtUtc" to createdAtUtc, "isPinned" to isPinned, "hotScore" to hotScore,
        "viewCount" to viewCount, "replyCount" to 0, "status" to status,
    ) + (if (withContent) mapOf("contentHtml" to contentHtml, "reviewNote" to null) else emptyMap())
}

class LearningStore(state: StubState) {
    val categories = mutableListOf<String>()
    val posts = mutableListOf<LearningPost>()
    private val ids = AtomicInteger(0)

    init {
        val seed = state.seed("learning")?.asJsonObject
        seed?.getAsJsonArray("categories")?.forEach { categories += it.asString }
        seed?.getAsJsonArray("posts")?.forEach {
            val o = it.asJsonObject
            posts += LearningPost(o["id"].asString, o["authorUserId"].asString, o["createdAtUtc"].asString).apply {
                fill(o)
                status = o["status"].asInt
                isPinned = o["isPinned"]?.asBoolean ?: false
                hotScore = o["hotScore"]?.asInt ?: 0
                viewCount = o["viewCount"]?.asInt ?: 0
            }
        }
    }

    /** Takes title, category, summary and contentHtml, checked as the service checks them. */
    fun LearningPost.fill(o: JsonObject) {
        fun s(k: String) = o.get(k)?.takeIf { !it.isJsonNull }?.asString?.trim().orEmpty()
        if (s("title").isEmpty()) throw ApiError(400, "标题不能为空")
        if (s("title").length > 200 || s("summary").length > 500) throw ApiError(400, "标题或摘要过长")
        if (s("category") !in categories) throw ApiError(400, "分类无效")
        title = s("title")
        category = s("category")
        summary = s("summary")
        contentHtml = s("contentHtml")
    }

    fun create(c: Call, status: Int): LearningPost =
        LearningPost("lp-new-${ids.incrementAndGet()}", c.user.userId, Instant.now().toString()).also {
            it.fill(c.json)
            if (status == 0) checkSubmittable(it)
            it.status = status
            posts += it
        }

    fun checkSubmittable(p: LearningPost) {
        if (p.summary.isEmpty() && p.contentHtml.replace(Regex("<[^>]*>"), "").isBlank()) throw ApiError(400, "请填写正文或摘要")
    }

    fun ownDraft(c: Call): LearningPost {
        val userId = c.user.userId
        val p = posts.firstOrNull { it.id == c.param("id") && it.authorUserId == userId } ?: throw ApiError(404, "帖子不存在")
        if (p.status != 4) throw ApiError(400, "只有草稿可以修改或发布")
        return p
    }

    /** One page of [list] with the query's category, newest first (pinned first), or by heat for sort=hot. */
    fun page(c: Call, list: List<LearningPost>): Map<String, Any?> {
        val category = c.query["category"]?.ifBlank { null }
        val order = if (c.query["sort"] == "hot") compareByDescending<LearningPost> { it.hotScore }
        else compareByDescending<LearningPost> { it.isPinned }.thenByDescending { it.createdAtUtc }
        val matched = list.filter { category == null || it.category == category }.sortedWith(order)
        val page = (c.query["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val pageSize = (c.query["pageSize"]?.toIntOrNull() ?: 30).coerceIn(1, 100)
        return mapOf(
            "items" to matched.drop((page - 1) * pageSize).take(pageSize).map { it.dto(c.state, false) },
            "total" to matched.size, "page" to page, "pageSize" to pageSize,
        )
    }
}

fun registerLearningRoutes(r: Router) {
    fun store(c: Call) = c.state.area("learning") { LearningStore(it) }
    fun <T> locked(c: Call, block: LearningStore.() -> T): T = store(c).let { s -> synchronized(s) { s.block() } }

    r.get("api/learning-center/posts") { c -> c.user; locked(c) { page(c, posts.filter { it.status == 1 }) } }
    r.get("api/learning-center/posts/search") { c ->
        c.user
        val keyword = c.query["keyword"]?.trim().orEmpty()
        if (keyword.isEmpty()) throw ApiError(400, "请输入关键词")
        locked(c) {
            page(c, posts.filter { p -> p.status == 1 && listOf(p.title, p.summary, p.contentHtml).any { it.contains(keyword, true) } })
        }
    }
    r.get("api/learning-center/posts/mine") { c -> locked(c) { page(c, posts.filter { it.authorUserId == c.user.userId }) } }
    r.get("api/learning-center/posts/{id}") { c ->
        c.user
        locked(c) {
            val p = posts.firstOrNull { it.id == c.param("id") && (it.status == 1 || it.authorUserId == c.user.userId) }
                ?: throw ApiError(404, "帖子不存在或未公开")
            if (p.status == 1) p.viewCount++
            p.dto(c.state, true)
        }
    }
    r.post("api/learning-center/posts/draft") { c -> locked(c) { create(c, 4).dto(c.state, true) } }
    r.put("api/learning-center/posts/{id}/draft") { c -> locked(c) { ownDraft(c).apply { fill(c.json) }.dto(c.state, true) } }
    r.post("api/learning-center/posts/{id}/publish") { c ->
        locked(c) { ownDraft(c).also { checkSubmittable(it); it.status = 0 }.dto(c.state, true) }
    }
    r.post("api/learning-center/posts") { c -> locked(c) { create(c, 0).dto(c.state, true) } }
}
