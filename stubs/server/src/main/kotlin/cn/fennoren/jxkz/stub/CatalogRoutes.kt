// Stand-in for the service's file catalog: the tree of majors, subs, components and brands, a
// brand's files, search and the HD status, all from stubs/server/seed/catalog.json. File contents
// come from seed/files/ on the class path (or a seed file's inline text). It is no real catalog.
package cn.fennoren.jxkz.stub

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.concurrent.ConcurrentHashMap

class CatalogStore(state: StubState) {
    private val seed: JsonObject = state.seed("catalog")?.asJsonObject ?: JsonObject()
    val files: List<JsonObject> = seed.getAsJsonArray("files")?.map { it.asJsonObject }.orEmpty()
    val majors: JsonArray = seed.getAsJsonArray("majors") ?: JsonArray()
    /** Each user's HD status, made from the seed's default and that user's entry. */
    val hdStatus = ConcurrentHashMap<String, JsonObject>()
    private val hdSeed: JsonObject = seed.getAsJsonObject("hdStatus") ?: JsonObject()

    fun file(id: String): JsonObject = files.firstOrNull { it.text("id") == id } ?: throw ApiError(404, "文件不存在")

    /** The file's bytes, or null while its content file is not there yet. */
    fun content(f: JsonObject): ByteArray? =
        f.text("content")?.let { name -> CatalogStore::class.java.getResourceAsStream("/seed/files/$name")?.use { it.readBytes() } }
            ?: f.text("text")?.toByteArray(Charsets.UTF_8)

    fun dto(f: JsonObject): Map<String, Any?> = mapOf(
        "id" to f.text("id"), "originalFileName" to f.text("originalFileName"), "fileKind" to (f["fileKind"]?.asInt ?: 0),
        "fileSize" to (content(f)?.size ?: 0), "uploadedAtUtc" to f.text("uploadedAtUtc"), "reviewStatus" to 1,
        "deviceCategory" to f.text("deviceCategory"), "brandName" to f.text("brandName"),
        "resourceType" to f.text("resourceType"), "isDownloadAllowed" to true,
    )

    fun hd(user: User): JsonObject = hdStatus.getOrPut(user.userId) {
        JsonObject().apply {
            listOfNotNull(hdSeed.getAsJsonObject("default"), hdSeed.getAsJsonObject(user.userName))
                .forEach { o -> o.entrySet().forEach { (k, v) -> add(k, v) } }
        }
    }

    /** A copy of the catalog tree with every level's fileCount counted from the files. */
    fun catalog(): JsonObject = JsonObject().apply {
        addProperty("fileCount", files.size)
        add("majors", majors.deepCopy().onEach { m -> count(m.asJsonObject, null) })
    }

    private fun count(node: JsonObject, category: String?): Int {
        val cat = node.text("deviceCategory") ?: category
        val full = node.text("fullBrandName")
        val n = if (node["isFileLeaf"]?.asBoolean == true && full != null) {
            files.count { it.text("deviceCategory") == cat && it.text("brandName") == full }
        } else {
            listOf("subCategories", "components", "brands", "children")
                .sumOf { key -> node.getAsJsonArray(key)?.sumOf { count(it.asJsonObject, cat) } ?: 0 }
        }
        node.addProperty("fileCount", n)
        return n
    }
}

fun JsonObject.text(name: String): String? = get(name)?.takeIf { !it.isJsonNull }?.asString

fun catalogStore(state: StubState) = state.area("catalog") { CatalogStore(it) }

fun registerCatalogRoutes(r: Router) {
    r.get("api/client-files/catalog") { c -> c.user; catalogStore(c.state).catalog() }
    r.get("api/client-files/summary") { c ->
        c.user
        catalogStore(c.state).let { s ->
            s.files.filter { f -> listOf("deviceCategory", "brandName", "resourceType").all { c.query[it] == null || c.query[it] == f.text(it) } }
                .map(s::dto)
        }
    }
    r.get("api/client-files/search") { c ->
        c.user
        val keyword = c.query["keyword"].orEmpty().trim()
        if (keyword.isEmpty()) throw ApiError(400, "请输入搜索关键字")
        val s = catalogStore(c.state)
        s.files.mapNotNull { f ->
            val name = f.text("originalFileName").orEmpty()
            val text = f.text("searchText").orEmpty()
            val (kind, source) = when {
                name.contains(keyword, ignoreCase = true) -> 1 to name
                text.contains(keyword, ignoreCase = true) -> 2 to text
                else -> return@mapNotNull null
            }
            val at = source.indexOf(keyword, ignoreCase = true)
            val from = (at - 12).coerceAtLeast(0)
            val to = (at + keyword.length + 12).coerceAtMost(source.length)
            mapOf(
                "file" to s.dto(f), "matchKind" to kind, "matchText" to source.substring(at, at + keyword.length),
                "previewText" to (if (from > 0) "…" else "") + source.substring(from, to) + (if (to < source.length) "…" else ""),
            )
        }.take(100)
    }
    r.get("api/client-files/hd-status") { c -> catalogStore(c.state).hd(c.user) }
}
