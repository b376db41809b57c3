/*
 * Keeps the client's login session in a Preferences DataStore, mirrors it in an in-memory
 * StateFlow, and stores a remembered password separately in encrypted shared preferences. restore
 * loads both stores into the flow, and saveLogin writes a fresh login to both. clear and
 * clearAuthPersisted wipe login data but keep the server URL and, when remember is on, the
 * remembered user name. updateSigningKey and onUnauthorized change only the in-memory state, so a
 * later restore undoes them unless a persisting method also runs. clear and clearAuthPersisted
 * store skipAutoLogin as true, while saveLogin stores it as false.
 */
package cn.fennoren.jxkz.client.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import android.util.Log
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first

/** The session's Preferences DataStore. */
val Context.dataStore by preferencesDataStore(name = "session")

class SessionStore(private val context: Context) {

    private companion object {
        const val PREFS_CRED = "client_creds"
        const val DEFAULT_SERVER_URL = "https://admin.example"
        const val TAG_REMEMBER = "JXKZ_REMEMBER"
    }

    // Builds the AES-256-GCM master key and opens the encrypted file on every call. Callers wrap
    // this in runCatching, so a failure to open becomes an empty password or a failed commit.
    private fun creds(): SharedPreferences {
        val master = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        return EncryptedSharedPreferences.create(
            context,
            PREFS_CRED,
            master,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    private val keyToken = stringPreferencesKey("token")
    private val keyServer = stringPreferencesKey("server_url")
    private val keyUserName = stringPreferencesKey("user_name")
    private val keyDisplayName = stringPreferencesKey("display_name")
    private val keyUserId = stringPreferencesKey("user_id")
    private val keySigningKey = stringPreferencesKey("signing_key_b64")
    private val keyRemember = booleanPreferencesKey("remember_login")
    private val keyRememberUser = stringPreferencesKey("remember_user")
    private val keySkipAuto = booleanPreferencesKey("skip_auto_login")

    // All state changes go through this flow, either by replacing the whole value or by copying
    // it, so collectors of session always receive a complete SessionState.
    private val _session = MutableStateFlow(SessionState())
    val session = _session.asStateFlow()

    suspend fun restore() {
        // first() takes a single snapshot of the stored preferences and does not follow later
        // changes.
        val p = context.dataStore.data.first()
        val token = p[keyToken].orEmpty()
        val remember = p[keyRemember] == true
        val rememberedUser = p[keyRememberUser].orEmpty()
        // The password is read only when remember is stored as true. Any error opening the
        // encrypted file gives an empty string, so restore does not fail.
        val rememberedPwd = if (remember) {
            runCatching { creds().getString("password", "") ?: "" }.getOrDefault("")
        } else {
            ""
        }
        val signingB64 = p[keySigningKey].orEmpty()
        // isLoggedIn depends only on a non-blank stored token, so a whitespace-only token counts
        // as logged out. A missing server URL falls back to the default.
        _session.value = SessionState(
            token = token,
            serverUrl = p[keyServer] ?: DEFAULT_SERVER_URL,
            userName = p[keyUserName].orEmpty(),
            displayName = p[keyDisplayName].orEmpty(),
            userId = p[keyUserId].orEmpty(),
            requestSigningKey = decodeKey(signingB64),
            isLoggedIn = token.isNotBlank(),
            rememberLogin = remember,
            rememberedUserName = rememberedUser,
            rememberedPassword = rememberedPwd,
            skipAutoLogin = p[keySkipAuto] == true
        )
    }

    suspend fun saveLogin(
        serverUrl: String,
        auth: AuthResponse,
        remember: Boolean = false,
        password: String = "",
        loginUserName: String = ""
    ) {
        val signingB64 = auth.requestSigningKeyBase64.orEmpty()
        // With remember on, the typed login name wins after trimming, and a blank name falls back
        // to the server's userName. For example, "  bob " gives "bob", while "" with auth.userName
        // "alice" gives "alice".
        val rememberedUser = if (remember) {
            loginUserName.trim().ifBlank { auth.userName.orEmpty() }
        } else {
            ""
        }

        // Every profile field is written in one edit transaction. Null fields in auth become empty
        // strings rather than keeping the old stored values.
        context.dataStore.edit { p ->
            p[keyToken] = auth.token.orEmpty()
            p[keyServer] = serverUrl.trimEnd(*charArrayOf())
            p[keyUserName] = auth.userName.orEmpty()
            p[keyDisplayName] = auth.displayName.orEmpty()
            p[keyUserId] = auth.userId.orEmpty()
            p[keySigningKey] = signingB64
            p[keyRemember] = remember
            p[keyRememberUser] = rememberedUser
            p[keySkipAuto] = false
        }

        // commit() writes synchronously and returns whether it succeeded, and any exception maps
        // to false. The result is only logged and does not block the in-memory update below.
        val credOk = runCatching {
            val editor = creds().edit()
            if (remember) {
                editor.putString("password", password)
            } else {
                editor.remove("password")
            }
            editor.commit()
        }.getOrDefault(false)

        // isLoggedIn is set to true here regardless of whether the token is empty, unlike restore,
        // which derives it from the token.
        _session.value = SessionState(
            token = auth.token.orEmpty(),
            serverUrl = serverUrl.trimEnd(*charArrayOf()),
            userName = auth.userName.orEmpty(),
            displayName = auth.displayName.orEmpty(),
            userId = auth.userId.orEmpty(),
            requestSigningKey = decodeKey(signingB64),
            isLoggedIn = true,
            rememberLogin = remember,
            rememberedUserName = rememberedUser,
            rememberedPassword = if (remember) password else "",
            skipAutoLogin = false
        )
        Log.i(TAG_REMEMBER, "client saveLogin remember=$remember credOk=$credOk userLen=${rememberedUser.length}${if (remember) password.length else 0}")
    }

    // Changes memory only. A blank or undecodable value sets the key to null.
    fun updateSigningKey(base64: String?) {
        _session.value = _session.value.copy(requestSigningKey = decodeKey(base64.orEmpty()))
    }

    // Writes to disk first and then mirrors the value in memory. If the edit throws, the in-memory
    // key stays unchanged.
    suspend fun persistSigningKey(base64: String?) {
        val b64 = base64.orEmpty()
        context.dataStore.edit { it[keySigningKey] = b64 }
        updateSigningKey(b64)
    }

    // The trimmed name is both stored and mirrored, so " Ann " becomes "Ann" in both places.
    suspend fun updateDisplayName(displayName: String) {
        val name = displayName.trim()
        context.dataStore.edit { it[keyDisplayName] = name }
        _session.value = _session.value.copy(displayName = name)
    }

    suspend fun clear() {
        // These values are read from memory before the DataStore is wiped, because the wipe below
        // removes all of them.
        val keepServer = _session.value.serverUrl.ifBlank { DEFAULT_SERVER_URL }
        val remember = _session.value.rememberLogin
        val rememberedUser = _session.value.rememberedUserName.ifBlank { _session.value.userName }
        val rememberedPassword = if (remember) {
            // If reading the encrypted store fails, the password already held in memory is used
            // instead.
            runCatching { creds().getString("password", "") ?: "" }.getOrDefault(_session.value.rememberedPassword)
        } else {
            ""
        }

        // The wipe and the rewrite are separate edits, so for a moment the stored data is empty.
        context.dataStore.edit { it.clear() }
        if (remember) {
            context.dataStore.edit { p ->
                p[keyRemember] = true
                p[keyRememberUser] = rememberedUser
                p[keyServer] = keepServer
                p[keySkipAuto] = true
            }
        } else {
            // Without remember, the encrypted store is cleared as well. A failure here is ignored.
            runCatching { creds().edit().clear().commit() }
            context.dataStore.edit {
                it[keyServer] = keepServer
                it[keySkipAuto] = true
            }
        }

        // Fields not named here take the SessionState defaults, so the session reads as logged
        // out.
        _session.value = SessionState(
            serverUrl = keepServer,
            rememberLogin = remember,
            rememberedUserName = if (remember) rememberedUser else "",
            rememberedPassword = if (remember) rememberedPassword else "",
            skipAutoLogin = true
        )
    }

    // Logs out in memory only. The server URL and remember settings stay, and the stored token
    // remains on disk until clearAuthPersisted runs.
    fun onUnauthorized() {
        _session.value = _session.value.copy(
            token = "",
            userName = "",
            displayName = "",
            userId = "",
            requestSigningKey = null,
            isLoggedIn = false,
            skipAutoLogin = true
        )
    }

    // Removes only the auth fields from disk and leaves memory and the encrypted password
    // untouched. When remember is off, any remember keys already stored are left as they were.
    suspend fun clearAuthPersisted() {
        val keepServer = _session.value.serverUrl.ifBlank { DEFAULT_SERVER_URL }
        val remember = _session.value.rememberLogin
        val rememberedUser = _session.value.rememberedUserName
        context.dataStore.edit { p ->
            p.remove(keyToken)
            p.remove(keySigningKey)
            p.remove(keyUserName)
            p.remove(keyDisplayName)
            p.remove(keyUserId)
            p[keyServer] = keepServer
            p[keySkipAuto] = true
            if (remember) {
                p[keyRemember] = true
                p[keyRememberUser] = rememberedUser
            }
        }
    }

    // Returns null for blank input, malformed Base64, or a decode that yields zero bytes, so
    // callers treat all three cases as having no signing key.
    private fun decodeKey(b64: String): ByteArray? {
        if (b64.isBlank()) return null
        return runCatching { Base64.decode(b64, Base64.DEFAULT) }.getOrNull()?.takeIf { it.isNotEmpty() }
    }
}
