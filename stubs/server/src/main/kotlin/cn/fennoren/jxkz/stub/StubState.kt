// Stand-in server state: accounts and sessions, plus one store per area of the service,
// each seeded from stubs/server/seed/<name>.json and kept in memory.
package cn.fennoren.jxkz.stub

import com.google.gson.JsonElement
import com.google.gson.JsonParser
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap

class User(
    val userId: String,
    val userName: String,
    @Volatile var password: String,
    @Volatile var displayName: String,
    val isAdministrator: Boolean,
)

class Session(val token: String, val user: User, @Volatile var signingKey: ByteArray)

class StubState(private val seedLoader: (String) -> String?) {
    /** Set when the server starts: what absolute URLs (direct downloads, update package) point at. */
    @Volatile var baseUrl: String = ""
    /** The https URL of the same server (its HTTPS listener), once started. */
    @Volatile var httpsBaseUrl: String = ""
    val users = ConcurrentHashMap<String, User>()
    val sessions = ConcurrentHashMap<String, Session>()
    private val areas = ConcurrentHashMap<String, Any>()

    init {
        seed("accounts")?.asJsonArray?.forEach {
            val o = it.asJsonObject
            val u = User(
                o["userId"].asString, o["userName"].asString, o["password"].asString,
                o["displayName"].asString, o["isAdministrator"]?.asBoolean ?: false,
            )
            users[u.userName.lowercase()] = u
        }
    }

    /** The seed file stubs/server/seed/[name].json, parsed; null when there is none. */
    fun seed(name: String): JsonElement? = seedLoader(name)?.let { JsonParser.parseString(it) }

    /** The store of one area, made on first use. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> area(name: String, make: (StubState) -> T): T = areas.getOrPut(name) { make(this) } as T

    fun newSession(user: User): Session {
        val s = Session(randomB64(24), user, randomBytes(32))
        sessions[s.token] = s
        return s
    }

    companion object {
        private val random = SecureRandom()
        fun randomBytes(n: Int): ByteArray = ByteArray(n).also { random.nextBytes(it) }
        fun randomB64(n: Int): String = Base64.getUrlEncoder().withoutPadding().encodeToString(randomBytes(n))

        /** Seeded from the seed/ folder on the class path (the module ships it as resources). */
        fun seeded(): StubState = StubState { name ->
            StubState::class.java.getResourceAsStream("/seed/$name.json")?.use { String(it.readBytes(), Charsets.UTF_8) }
        }
    }
}
