// Stand-in for the service's Android update publishing: one update package, built from
// stubs/server/seed/update.json (an archive naming its version and notes, not a real APK),
// served only over the stand-in's HTTPS listener, and the client-config fields that name it
// (version, https address, SHA-256 of the served bytes). The listener's certificate is a
// self-signed one for 127.0.0.1 (StubTls). It is no real update service.
package cn.fennoren.jxkz.stub

import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpsExchange
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyStore
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class UpdatePackage(val version: String, val bytes: ByteArray) {
    val fileName = "jxkz-client-android_v$version.apk"
    val sha256: String = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}

fun updatePackage(state: StubState): UpdatePackage = state.area("update") { s ->
    val seed = s.seed("update")!!.asJsonObject
    val version = seed["androidVersion"].asString
    val out = ByteArrayOutputStream()
    ZipOutputStream(out).use { zip ->
        zip.putNextEntry(ZipEntry("assets/release.txt"))
        zip.write("$version\n${seed["releaseNotes"].asString}\n".toByteArray(Charsets.UTF_8))
    }
    UpdatePackage(version, out.toByteArray())
}

/** The seeded client-config with the update fields of the package being served. */
fun clientConfig(state: StubState): JsonObject = state.seed("config")!!.asJsonObject.apply {
    val p = updatePackage(state)
    addProperty("latestAndroidClientVersion", p.version)
    addProperty("androidUpdatePackageUrl", "${state.httpsBaseUrl}/downloads/android/${p.fileName}")
    addProperty("androidUpdatePackageSha256", p.sha256)
}

fun registerUpdateRoutes(r: Router) {
    r.get("downloads/android/{file}") { c ->
        if (c.exchange !is HttpsExchange) throw ApiError(403, "安装包仅通过 https 提供")
        val p = updatePackage(c.state)
        if (c.param("file") != p.fileName) throw ApiError(404, "安装包不存在")
        Raw(200, "application/vnd.android.package-archive", p.bytes)
    }
}

/**
 * The HTTPS listener's key: a self-signed certificate for 127.0.0.1, made once per JVM with the
 * JDK's keytool. When the run names a trust store (-Djavax.net.ssl.trustStore, as the app's tests
 * do), the certificate is written there, so that run's TLS clients trust this listener.
 */
object StubTls {
    private val password = "stub-tls".toCharArray()

    val context: SSLContext by lazy {
        val file = Files.createTempDirectory("jxkz-stub-tls").resolve("stub.p12")
        val keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString()
        val process = ProcessBuilder(
            keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
            "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", file.toString(),
            "-storepass", String(password), "-keypass", String(password),
        ).redirectErrorStream(true).start()
        val output = process.inputStream.readBytes().decodeToString()
        check(process.waitFor() == 0) { "keytool failed: $output" }
        val keys = KeyStore.getInstance("PKCS12").apply { Files.newInputStream(file).use { load(it, password) } }
        System.getProperty("javax.net.ssl.trustStore")?.let { path ->
            val trust = KeyStore.getInstance("JKS").apply { load(null, null); setCertificateEntry("jxkz-stub", keys.getCertificate("stub")) }
            File(path).apply { parentFile?.mkdirs() }.outputStream().use { trust.store(it, password) }
        }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
    }
}
