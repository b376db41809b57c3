// Stand-in for the service's personal notes (我的笔记) and note sharing for review: each user's
// folders and notes are kept in memory, seeded from stubs/server/seed/notes.json, with a version
// that a save must name and that then rises. It is no real notes service.
package cn.fennoren.jxkz.stub

import java.time.Instant
import java.util.concurrent.atomic.AtomicInteger

class NoteNode(
    val id: String, val ownerUserId: String, val type: String, var title: String,
    val parentFolderId: String?, val createdAtUtc: String,
) {
    var contentHtml = ""
    var version = 1
    var updatedAtUtc = createdAtUtc
    var deleted = false

    fun dto(withContent: Boolean, children: List<Map<String, Any?>>? = null): Map<String, Any?> = mapOf(
        "id" to id, "title" to title, "type" to type, "parentFolderId" to parentFolderId,
        "sizeBytes" to contentHtml.toByteArray().size, "createdAtUtc" to createdAtUtc, "updatedAtUtc" to updatedAtUtc,
        "version" to version,
    ) + (if (withContent) mapOf("contentHtml" to contentHtml) else mapOf("children" to children))
}

/** A note shared for review; status 0 待审, 3 once the owner cancels it. */
class NoteShare(val id: String, val ownerUserId: String, val sourceNoteId: String, val shareTitle: String, val contentHtml: String) {
    /**
     * Only the owner's cancel changes this value, so a submitted share in this stub stays 待审 and
     * never passes or fails review.
     */
    var status = 0
    fun dto(): Map<String, Any?> = mapOf("id" to id, "sourceNoteId" to sourceNoteId, "shareTitle" to shareTitle, "status" to status)
}

class NotesStore(state: StubState) {
    val nodes = LinkedHashMap<String, NoteNode>()
    val shares = mutableListOf<NoteShare>()
    private val ids = AtomicInteger(0)

    init {
        state.seed("notes")?.asJsonArray?.forEach {
            val o = it.asJsonObject
            fun s(k: String) = o.get(k)?.takeIf { v -> !v.isJsonNull }?.asString
            val n = NoteNode(s("id")!!, s("ownerUserId")!!, s("type")!!, s("title")!!, s("parentFolderId"), s("createdAtUtc")!!)
            n.contentHtml = s("contentHtml").orEmpty()
            n.version = o.get("version")?.asInt ?: 1
            nodes[n.id] = n
        }
    }

    fun newId(prefix: String) = "$prefix-new-${ids.incrementAndGet()}"

    /** A live node of the signed-in user. */
    fun own(c: Call, id: String = c.param("id")): NoteNode =
        nodes[id]?.takeIf { it.ownerUserId == c.user.userId && !it.deleted } ?: throw ApiError(404, "笔记不存在")

    fun tree(userId: String, parent: String?, trash: Boolean): List<Map<String, Any?>> =
        nodes.values.filter { it.ownerUserId == userId && it.parentFolderId == parent && (trash || !it.deleted) }
            .map { it.dto(false, if (it.type == "Folder") tree(userId, it.id, trash) else null) }

    fun create(c: Call, type: String): NoteNode {
        val title = c.str("title")?.trim().orEmpty()
        if (title.isEmpty()) throw ApiError(400, "名称不能为空")
        val parent = c.str("parentFolderId")?.ifBlank { null }
        if (parent != null && own(c, parent).type != "Folder") throw ApiError(400, "上级不是文件夹")
        val n = NoteNode(newId(type.lowercase()), c.user.userId, type, title, parent, Instant.now().toString())
        nodes[n.id] = n
        return n
    }
}

fun registerNotesRoutes(r: Router) {
    fun store(c: Call) = c.state.area("notes") { NotesStore(it) }

    r.get("api/user-notes/tree") { c ->
        store(c).let { s -> synchronized(s) { s.tree(c.user.userId, null, c.query["includeTrash"] == "true") } }
    }
    r.get("api/user-notes/{id}") { c -> store(c).let { s -> synchronized(s) { s.own(c).dto(true) } } }
    r.put("api/user-notes/{id}") { c ->
        val s = store(c)
        synchronized(s) {
            val n = s.own(c)
            val expected = c.int("expectedVersion") ?: throw ApiError(400, "缺少版本号")
            if (expected != n.version) throw ApiError(409, "笔记已在别处修改（当前 V${n.version}），请重新打开后再保存")
            n.title = c.str("title")?.trim()?.ifEmpty { null } ?: throw ApiError(400, "标题不能为空")
            n.contentHtml = c.str("contentHtml").orEmpty()
            n.version++
            n.updatedAtUtc = Instant.now().toString()
            n.dto(true)
        }
    }
    r.post("api/user-notes/note") { c ->
        val s = store(c)
        synchronized(s) { s.create(c, "Note").apply { contentHtml = c.str("initialContentHtml").orEmpty() }.dto(true) }
    }
    r.post("api/user-notes/folder") { c -> store(c).let { s -> synchronized(s) { s.create(c, "Folder").dto(true) } } }
    r.post("api/user-notes/{id}/rename") { c ->
        val s = store(c)
        synchronized(s) {
            val n = s.own(c)
            n.title = c.str("newTitle")?.trim()?.ifEmpty { null } ?: throw ApiError(400, "名称不能为空")
            n.updatedAtUtc = Instant.now().toString()
            n.dto(true)
        }
    }
    // Deleting only sets the flag: the node stays in nodes, the tree with includeTrash still lists
    // it, and no route here restores or purges it.
    r.post("api/user-notes/{id}/delete") { c -> store(c).let { s -> synchronized(s) { s.own(c).deleted = true; null } } }

    r.post("api/user-shares/submit") { c ->
        val s = store(c)
        synchronized(s) {
            val note = s.own(c, c.str("sourceNoteId").orEmpty())
            val title = c.str("shareTitle")?.trim().orEmpty()
            if (title.isEmpty()) throw ApiError(400, "请输入分享标题")
            if (c.str("deviceCategory").isNullOrBlank() || c.str("contentCategory").isNullOrBlank()) throw ApiError(400, "请选择分类")
            if (s.shares.any { it.sourceNoteId == note.id && it.status == 0 }) throw ApiError(400, "该笔记已在审核中")
            NoteShare(s.newId("share"), c.user.userId, note.id, title, c.str("contentHtml").orEmpty()).also { s.shares += it }.dto()
        }
    }
    r.post("api/user-shares/cancel/by-note/{noteId}") { c ->
        val s = store(c)
        synchronized(s) {
            val note = s.own(c, c.param("noteId"))
            val share = s.shares.firstOrNull { it.sourceNoteId == note.id && it.status == 0 }
                ?: throw ApiError(404, "该笔记没有审核中的分享")
            share.status = 3
            share.dto()
        }
    }
}
