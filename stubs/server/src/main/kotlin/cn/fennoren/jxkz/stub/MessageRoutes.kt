// Stand-in for the service's message board (留言) and notifications (通知): posts are kept in
// memory with a receipt number and a status; each user's notifications come from
// stubs/server/seed/notifications.json and are marked read in memory. It is no real message service.
package cn.fennoren.jxkz.stub

import java.time.Instant
import java.util.concurrent.atomic.AtomicInteger

class BoardPost(
    val id: String, val receiptNo: String, val userId: String, val body: String, val contact: String,
    val clientKind: String?, val submittedAtUtc: String,
) {
    @Volatile var status = "待处理"
    /**
     * adminReply is always null, isSuspect always false and updatedAtUtc the submit time, because
     * no route here replies to, flags or edits a post; status stays 待处理.
     */
    fun dto(): Map<String, Any?> = mapOf(
        "id" to id, "receiptNo" to receiptNo, "body" to body, "status" to status, "adminReply" to null,
        "isSuspect" to false, "clientKind" to clientKind, "submittedAtUtc" to submittedAtUtc, "updatedAtUtc" to submittedAtUtc,
    )
}

class UserNotification(val id: String, val userId: String, val title: String, val body: String, val createdAtUtc: String) {
    @Volatile var read = false
    fun dto(): Map<String, Any?> = mapOf("id" to id, "title" to title, "body" to body, "createdAtUtc" to createdAtUtc)
}

class MessageStore(state: StubState) {
    val posts = mutableListOf<BoardPost>()
    val nextNo = AtomicInteger(1)
    val notifications: List<UserNotification> = state.seed("notifications")?.asJsonArray?.map {
        val o = it.asJsonObject
        UserNotification(o["id"].asString, o["userId"].asString, o["title"].asString, o["body"].asString, o["createdAtUtc"].asString)
    }.orEmpty()

    fun unread(userId: String) = notifications.filter { it.userId == userId && !it.read }.sortedByDescending { it.createdAtUtc }
}

fun registerMessageRoutes(r: Router) {
    fun store(c: Call) = c.state.area("messages") { MessageStore(it) }

    r.post("api/message-board") { c ->
        val user = c.user
        val body = c.str("body").orEmpty().trim()
        if (body.length !in 20..2000) throw ApiError(400, "留言需 20–2000 字")
        val contact = c.str("contact").orEmpty().trim()
        if (contact.isEmpty()) throw ApiError(400, "请填写 QQ 号或联系方式")
        val s = store(c)
        synchronized(s) {
            val same = s.posts.firstOrNull { it.userId == user.userId && it.body == body }
            val post = same ?: BoardPost(
                "mb-${s.nextNo.get()}", "LY%06d".format(s.nextNo.getAndIncrement()), user.userId, body, contact,
                c.str("clientKind"), Instant.now().toString(),
            ).also { s.posts += it }
            mapOf(
                "id" to post.id, "receiptNo" to post.receiptNo, "status" to post.status, "deduped" to (same != null),
                "message" to if (same != null) "相同内容已提交过，受理号 ${post.receiptNo}" else "已收到留言，受理号 ${post.receiptNo}",
            )
        }
    }
    r.get("api/message-board/mine") { c ->
        val userId = c.user.userId
        val s = store(c)
        mapOf("items" to synchronized(s) { s.posts.filter { it.userId == userId }.reversed().map { it.dto() } })
    }
    r.get("api/notifications/unread-count") { c -> mapOf("unreadCount" to store(c).unread(c.user.userId).size) }
    r.get("api/notifications/unread") { c ->
        val limit = c.query["limit"]?.toIntOrNull() ?: 50
        store(c).unread(c.user.userId).take(limit.coerceAtLeast(0)).map { it.dto() }
    }
    r.post("api/notifications/mark-read") { c ->
        val all = c.bool("markAll") == true
        val ids = c.json.get("ids")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString }.orEmpty().toSet()
        val marked = store(c).unread(c.user.userId).filter { all || it.id in ids }
        // Marks are kept only in memory on the seeded objects, so every notification is unread
        // again after a restart.
        marked.forEach { it.read = true }
        mapOf("marked" to marked.size)
    }
}
