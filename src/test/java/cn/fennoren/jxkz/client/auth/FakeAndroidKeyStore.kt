/*
 * Registers a JCA provider named "AndroidKeyStore" that offers a KeyStore and an AES KeyGenerator,
 * both backed by one in-memory map of alias to secret key. The flow is: the generator is
 * initialised with a KeyGenParameterSpec, which records the alias; generateKey makes a 256-bit AES
 * key with SunJCE and files it under that alias; the Store then serves that key by alias. install
 * must run before any code asks for the AndroidKeyStore key store, and remove takes the provider
 * away afterwards. The key map lives in the companion object, so it is shared by every provider
 * instance and is not cleared by remove.
 */
package cn.fennoren.jxkz.client.auth

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

/**
 * A stand-in for Android's key store, which Robolectric lacks: AES keys held in memory, just
 * enough for MasterKey and EncryptedSharedPreferences (SessionStore's remembered password).
 */
class FakeAndroidKeyStore : Provider("AndroidKeyStore", "1.0", "test stand-in for AndroidKeyStore") {
    /**
     * JCA creates Store and Generator by reflection from these class names, so both need public
     * no-argument constructors.
     */
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", Generator::class.java.name)
    }

    companion object {
        /**
         * ConcurrentHashMap lets keys be written and read from different threads without extra
         * locking.
         */
        private val keys = ConcurrentHashMap<String, SecretKey>()

        fun install() {
            // Position 1 puts this provider ahead of all others. If a provider of the same name is
            // already installed, insertProviderAt returns -1 and adds nothing.
            Security.insertProviderAt(FakeAndroidKeyStore(), 1)
        }

        /**
         * Removing the provider by name does nothing if it is not installed. The keys map keeps
         * its entries.
         */
        fun remove() = Security.removeProvider("AndroidKeyStore")
    }

    class Store : KeyStoreSpi() {
        /**
         * The password is ignored, and an unknown alias gives null.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        /**
         * toList copies the aliases, so the enumeration is not affected by later changes to the
         * map.
         */
        override fun engineAliases() = Collections.enumeration(keys.keys.toList())
        override fun engineSize() = keys.size
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        /**
         * Loading and storing do nothing; keys exist only in memory for the life of the JVM.
         */
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        /**
         * Only secret keys can be stored; any other key type fails the cast with
         * ClassCastException.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) {
            keys[alias] = key as SecretKey
        }
        /**
         * Raw key bytes and certificate entries are not supported.
         */
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        /**
         * No certificates are kept, so every certificate lookup gives null.
         */
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        /**
         * Creation times are not recorded; this reports the moment of the call.
         */
        override fun engineGetCreationDate(alias: String) = Date()
        override fun engineIsCertificateEntry(alias: String) = false
    }

    class Generator : KeyGeneratorSpi() {
        private var alias = ""
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            // Any spec other than KeyGenParameterSpec fails the cast. Only the alias is taken from
            // the spec, and all its other settings are ignored.
            alias = (params as KeyGenParameterSpec).keystoreAlias
        }
        /**
         * Initialising without a spec is refused, because no alias would be known.
         */
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException()
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()
        /**
         * The key size is fixed at 256 bits, whatever the spec asks for. The key is stored under
         * the alias recorded at init before it is returned.
         */
        override fun engineGenerateKey(): SecretKey =
            KeyGenerator.getInstance("AES", "SunJCE").apply { init(256) }.generateKey().also { keys[alias] = it }
    }
}
