// Stand-in for the repair-data service that the app talks to (the real one can't be had).
// A small working HTTP server: state in memory, seeded from stubs/server/seed/*.json, every
// answer computed from that state and the request. Run `main` for a local server, or start a
// StubServer(0) inside a test.
package cn.fennoren.jxkz.stub

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors

val gson: Gson = GsonBuilder().serializeNulls().create()

/** A failed request: answered as HTTP [status] with the ApiResponse envelope (success false). */
class ApiError(val status: Int, message: String) : Exception(message)

/** One request as the handlers see it. */
class Call(val exchange: HttpExchange, val state: StubState, val params: Map<String, String>) {
    val method: String = exchange.requestMethod.uppercase()
    val path: String = exchange.requestURI.rawPath
    val rawQuery: String? = exchange.requestURI.rawQuery
    val query: Map<String, String> = rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        val k = it.substringBefore('=')
        URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }
    val bodyBytes: ByteArray = exchange.requestBody.readBytes()
    val json: JsonObject by lazy {
        runCatching { JsonParser.parseString(String(bodyBytes, Charsets.UTF_8)).asJsonObject }.getOrElse { JsonObject() }
    }

    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)
    fun param(name: String): String = params[name] ?: error("no path parameter $name")
    fun str(name: String): String? = json.get(name)?.takeIf { !it.isJsonNull }?.asString
    fun int(name: String): Int? = json.get(name)?.takeIf { !it.isJsonNull }?.asInt
    fun bool(name: String): Boolean? = json.get(name)?.takeIf { !it.isJsonNull }?.asBoolean

    /** The signed-in user; 401 without a known Bearer token. */
    val session: Session by lazy {
        val token = header("Authorization")?.removePrefix("Bearer ")?.trim().orEmpty()
        state.sessions[token] ?: throw ApiError(401, "未登录或登录已过期")
    }
    val user: User get() = session.user
}

/** What a handler answers: an object put into ApiResponse.data, or raw bytes. */
class Raw(val status: Int, val contentType: String, val bytes: ByteArray)

typealias Handler = (Call) -> Any?

class Route(val method: String, pattern: String, val handler: Handler) {
    private val names = Regex("\\{(\\w+)}").findAll(pattern).map { it.groupValues[1] }.toList()
    private val regex = Regex("^/" + pattern.trimStart('/').replace(Regex("\\{\\w+}"), "([^/]+)") + "/?$")
    fun match(method: String, path: String): Map<String, String>? {
        if (method != this.method) return null
        val m = regex.find(path) ?: return null
        return names.zip(m.groupValues.drop(1).map { URLDecoder.decode(it, "UTF-8") }).toMap()
    }
}

class Router {
    val routes = mutableListOf<Route>()
    fun get(p: String, h: Handler) { routes += Route("GET", p, h) }
    fun post(p: String, h: Handler) { routes += Route("POST", p, h) }
    fun put(p: String, h: Handler) { routes += Route("PUT", p, h) }
    fun delete(p: String, h: Handler) { routes += Route("DELETE", p, h) }
}

class StubServer(port: Int = 0, val state: StubState = StubState.seeded()) {
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val router = Router()
    val port: Int get() = http.address.port
    val url: String get() = "http://127.0.0.1:$port"

    /** The same routes over TLS (StubTls's self-signed certificate), for what the app fetches by https only. */
    private val https = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { httpsConfigurator = HttpsConfigurator(StubTls.context) }
    val httpsUrl: String get() = "https://127.0.0.1:${https.address.port}"

    init {
        registerAuthRoutes(router)
        registerAccountRoutes(router)
        registerMembershipRoutes(router)
        registerUpdateRoutes(router)
        registerCatalogRoutes(router)
        registerDownloadRoutes(router)
        registerMessageRoutes(router)
        registerPartsRoutes(router)
        registerNotesRoutes(router)
        registerLearningRoutes(router)
        registerBoardToolsRoutes(router)
        // A fixed pool of eight threads serves both listeners, so at most eight requests run at
        // once.
        http.executor = Executors.newFixedThreadPool(8)
        http.createContext("/") { ex -> serve(ex) }
        https.executor = http.executor
        https.createContext("/") { ex -> serve(ex) }
    }

    fun start(): StubServer = apply { http.start(); https.start(); state.baseUrl = url; state.httpsBaseUrl = httpsUrl }
    fun stop() { http.stop(0); https.stop(0) }

    private fun serve(ex: HttpExchange) {
        val path = ex.requestURI.rawPath
        val method = ex.requestMethod.uppercase()
        try {
            val (route, params) = router.routes.firstNotNullOfOrNull { r -> r.match(method, path)?.let { r to it } }
                ?: throw ApiError(404, "接口不存在：$method $path")
            val call = Call(ex, state, params)
            if (Signatures.required(path)) Signatures.verify(call)
            when (val result = route.handler(call)) {
                is Raw -> send(ex, result.status, result.contentType, result.bytes)
                else -> sendJson(ex, 200, envelope(true, null, result))
            }
        } catch (e: ApiError) {
            sendJson(ex, e.status, envelope(false, e.message, null))
        } catch (e: Exception) {
            sendJson(ex, 500, envelope(false, "服务器内部错误：${e.message}", null))
        } finally {
            ex.close()
        }
    }

    private fun envelope(success: Boolean, message: String?, data: Any?): JsonElement = JsonObject().apply {
        addProperty("success", success)
        addProperty("message", message)
        add("data", gson.toJsonTree(data))
    }

    private fun sendJson(ex: HttpExchange, status: Int, body: JsonElement) =
        send(ex, status, "application/json; charset=utf-8", gson.toJson(body).toByteArray(Charsets.UTF_8))

    private fun send(ex: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
    }
}

/** `mvn -pl stubs/server exec:java -Dexec.args=8080`: serves on http://127.0.0.1:PORT until stopped. */
fun main(args: Array<String>) {
    val server = StubServer(args.firstOrNull()?.toInt() ?: 8080).start()
    println("Stub server on ${server.url}")
}
