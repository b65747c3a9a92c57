/*
 * Lets tests run code that needs the "AndroidKeyStore" JCA provider and a paid entitlement.
 * InMemoryKeyStoreProvider registers a KeyStore and an AES KeyGenerator under that name. Keys the
 * generator makes from a KeyGenParameterSpec are filed under the spec's alias in one static map,
 * and the key store reads that same map. Keys therefore outlive any single KeyStore instance and
 * are shared by every test in the JVM. grant installs the provider before it stores the session
 * and entitlement.
 */
package tv.mitalin.iptv.data

import android.content.Context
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
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Test-only setup. The JVM under Robolectric has no "AndroidKeyStore" provider, which the app's
 * token cipher needs; [install] puts a plain in-memory one in its place. [grant] then signs in a
 * test account and records a paid entitlement for it, so a test starts behind the entitlement
 * check, as a user with a paid account does.
 */
object TestEntitlement {
    fun install() {
        // Registration is skipped once any provider of that name exists, so repeated calls add it
        // only once per JVM.
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(InMemoryKeyStoreProvider())
    }

    fun grant(context: Context) {
        install()
        val token = "test-session-token"
        // The same token goes to both stores; the check fails the test at once if the entitlement
        // does not read back as valid.
        AccountSessionStore(context).storeSession(token, "tester@example.com", null, null, null)
        EntitlementManager(context).saveEntitlement("lifetime", token, null, null, true)
        check(EntitlementManager(context).isEntitlementValid())
    }

    /** Turns cloud sync off on this device, so no test reaches for the account service. */
    fun cloudSyncOff(context: Context) {
        // commit writes synchronously, so the flag is already set when the caller goes on.
        context.getSharedPreferences("iptv_player_prefs", Context.MODE_PRIVATE).edit()
            .putBoolean("account_web_sync_enabled", false).commit()
    }
}

class InMemoryKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "in-memory key store for tests") {
    init {
        put("KeyStore.AndroidKeyStore", InMemoryKeyStoreSpi::class.java.name)
        put("KeyGenerator.AES", InMemoryAesKeyGeneratorSpi::class.java.name)
    }

    companion object {
        /**
         * Static and concurrent, this map is shared by the generator and every key store instance,
         * and it lives across all tests in the JVM.
         */
        val keys = ConcurrentHashMap<String, Key>()
    }
}

class InMemoryKeyStoreSpi : KeyStoreSpi() {
    private val keys get() = InMemoryKeyStoreProvider.keys
    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificate(alias: String): Certificate? = null
    /**
     * The creation date is the time of the call, not the time the key was stored.
     */
    override fun engineGetCreationDate(alias: String): Date? = if (keys.containsKey(alias)) Date() else null
    /**
     * Password and chain are ignored, and storing under an existing alias replaces its key.
     */
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) { keys[alias] = key }
    /**
     * Only Key objects can be stored; byte-encoded and certificate entries throw.
     */
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
    override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
    /**
     * The aliases are copied into a list, so later map changes do not affect the returned
     * enumeration.
     */
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
    override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)
    override fun engineSize(): Int = keys.size
    override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)
    override fun engineIsCertificateEntry(alias: String): Boolean = false
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    /**
     * Nothing is persisted, so load and store do nothing, and a load(null) before use succeeds.
     */
    override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
    override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
}

class InMemoryAesKeyGeneratorSpi : KeyGeneratorSpi() {
    private var alias: String? = null
    /**
     * The size is 256 bits unless an init call sets another.
     */
    private var size = 256
    private var random = SecureRandom()

    override fun engineInit(random: SecureRandom?) { random?.let { this.random = it } }

    override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
        // Any other spec type makes this cast throw ClassCastException, so only
        // KeyGenParameterSpec is supported here.
        val spec = params as KeyGenParameterSpec
        alias = spec.keystoreAlias
        // A non-positive key size in the spec leaves the current size as it is.
        if (spec.keySize > 0) size = spec.keySize
        random?.let { this.random = it }
    }

    override fun engineInit(keysize: Int, random: SecureRandom?) {
        size = keysize
        random?.let { this.random = it }
    }

    override fun engineGenerateKey(): SecretKey {
        // The key has size / 8 random bytes, so 256 bits gives 32 bytes.
        val key = SecretKeySpec(ByteArray(size / 8).also(random::nextBytes), "AES")
        // The key is filed under the alias from the last spec init; if there was none, it is only
        // returned.
        alias?.let { InMemoryKeyStoreProvider.keys[it] = key }
        return key
    }
}
