/*
 * Keeps the parental PIN verifier and lockout counters in one preference file, and section and
 * category locks in another. A new PIN is hashed with salted PBKDF2-SHA256 into a "v1:salt:hash"
 * string, which is encrypted before it is stored. verifyPin tries a short-lived in-memory cache,
 * then the stored verifier, then an unsalted legacy hash, and converts a legacy PIN to a verifier
 * when it matches. Repeated failures block entry for a while, and a new server version clears the
 * cache and the shared IptvSettings fields.
 */
package tv.mitalin.iptv.data

import android.content.Context
import android.os.SystemClock
import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ParentalPinStore(val context: Context) {
    /**
     * Holds the encrypted verifier, server and local versions, failure count and lock deadline.
     */
    val pinPrefs = context.getSharedPreferences("family_pin", Context.MODE_PRIVATE)
    /**
     * Holds the legacy pin_hash, the locked categories and the require_pin_ flags; profile
     * snapshots read and replace this file.
     */
    val lockPrefs = context.getSharedPreferences("parental_prefs", Context.MODE_PRIVATE)

    /** The section-lock store under the name profile snapshots read it by. */
    val prefs get() = lockPrefs

    fun hasPin(): Boolean {
        // A server version alone counts as a set PIN, even after setServerVersion has dropped the
        // local verifier.
        return pinPrefs.contains("verifier") || pinPrefs.contains("server_version") || lockPrefs.contains("pin_hash")
    }

    /**
     * Moves the PBKDF2 work onto the IO dispatcher; failures here are not counted.
     */
    suspend fun verifyPinAsync(pin: String): Boolean = withContext(Dispatchers.IO) {
        verifyPin(pin, false)
    }

    fun resetAll() {
        lastVerifiedPin = null
        // The PIN file is written synchronously with commit, while the lock file uses apply.
        pinPrefs.edit().clear().commit()
        lockPrefs.edit().clear().apply()
        IptvSettings.lastRefreshMillis = 0L
        IptvSettings.lastWriteMillis = 0L
        IptvSettings.lastErrorMessage = null
        IptvSettings.lastSourceTag = null
    }

    fun setPin(pin: String) {
        // Only exactly four digits are accepted; anything else throws IllegalArgumentException.
        require(pin.matches(Regex("[0-9]{4}")))
        val salt = SecureRandom().generateSeed(16)
        val spec = PBEKeySpec(pin.toCharArray(), salt, PIN_ITERATIONS, 256)
        val hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        spec.clearPassword()
        val serialized = "v1:${Base64.encodeToString(salt, Base64.NO_WRAP)}:" +
            Base64.encodeToString(hash, Base64.NO_WRAP)
        // The same synchronous commit copies server_version into local_version and clears the
        // failure count and lock deadline.
        pinPrefs.edit().putString("verifier", AccountTokenCipher.encrypt(serialized))
            .putString("local_version", pinPrefs.getString("server_version", null))
            .putInt("failures", 0).putLong("locked_until", 0L).commit()
        SyncHelper.cacheVerifier(serialized, pin)
        // Removing the legacy hash makes later checks rely only on the new verifier.
        lockPrefs.edit().remove("pin_hash").apply()
        IptvSettings.lastRefreshMillis = 0L
    }

    fun importVerifier(salt: String, hashHex: String, serverVersion: String?) {
        // Requires a 32-character hex salt and a 64-character hex hash, which is 32 bytes.
        require(salt.matches(Regex("[a-fA-F0-9]{32}")) && hashHex.matches(Regex("[a-fA-F0-9]{64}")))
        // The salt's hex text, not its decoded bytes, is Base64-encoded, so the stored salt is 32
        // bytes; compareSubmittedHexSalt handles this form.
        val serialized = "v1:${Base64.encodeToString(salt.toByteArray(), Base64.NO_WRAP)}:" +
            Base64.encodeToString(hashHex.hexToBytes(), Base64.NO_WRAP)
        // A changed server version drops the cached PIN and resets the shared settings before the
        // verifier is compared.
        if (serverVersion != pinPrefs.getString("server_version", null)) {
            lastVerifiedPin = null
            IptvSettings.lastRefreshMillis = 0L
            IptvSettings.lastWriteMillis = 0L
            IptvSettings.lastErrorMessage = null
            IptvSettings.lastSourceTag = null
        }
        // Nothing is written when both the verifier and the version are unchanged.
        if (serialized == getVerifier() && serverVersion == pinPrefs.getString("server_version", null)) return
        pinPrefs.edit().putString("verifier", AccountTokenCipher.encrypt(serialized))
            .putString("server_version", serverVersion)
            .putString("local_version", serverVersion).apply()
        lockPrefs.edit().remove("pin_hash").apply()
    }

    fun setServerVersion(version: String?) {
        // On a version change the verifier and local_version are removed, so no check can pass
        // until a verifier is imported or set again.
        if (version != pinPrefs.getString("server_version", null)) {
            lastVerifiedPin = null
            pinPrefs.edit().remove("verifier").remove("local_version").apply()
            IptvSettings.lastRefreshMillis = 0L
            IptvSettings.lastWriteMillis = 0L
            IptvSettings.lastErrorMessage = null
            IptvSettings.lastSourceTag = null
        }
        pinPrefs.edit().apply {
            if (version == null) remove("server_version") else putString("server_version", version)
        }.apply()
    }

    fun isCategoryLocked(categoryId: String): Boolean = categoryId in getLockedCategories()

    fun verifyPin(pin: String, countFailure: Boolean): Boolean {
        // During a lockout every PIN is rejected, even a correct one, and no failure is counted.
        if (remainingLockSeconds() > 0) return false
        if (!pin.matches(Regex("[0-9]{4}"))) return false
        val verifier = getVerifier()
        val cached = lastVerifiedPin
        // The cache is used only when it was built from the current verifier and its expiry, on
        // the elapsedRealtime clock, has not passed.
        val cachedMatch = verifier != null && cached != null && cached.verifier == verifier &&
            SystemClock.elapsedRealtime() < cached.expires
        // On a cache hit the PIN's digest is compared with the cached one instead of running
        // PBKDF2 again; otherwise the stored verifier is checked, and the legacy hash is tried
        // only when no verifier exists.
        val matches = if (cachedMatch) MessageDigest.isEqual(cached?.digest, SyncHelper.digest(pin))
            else verifier != null && compareEncoded(verifier, pin) || verifier == null && verifyLegacyPin(pin)
        if (matches) {
            // After a full check a match refreshes the cache, and a match on the legacy hash is
            // turned into a PBKDF2 verifier by setPin.
            if (verifier != null && !cachedMatch) SyncHelper.cacheVerifier(verifier, pin)
            pinPrefs.edit().putInt("failures", 0).putLong("locked_until", 0L).apply()
            if (verifier == null) setPin(pin)
        } else if (countFailure) recordFailure()
        return matches
    }

    fun recordFailure() {
        val now = System.currentTimeMillis()
        // A deadline that has already passed, between 1 and now, restarts the count at 1;
        // otherwise the stored count grows by one, so with four failures and no deadline the next
        // call stores 5 and locks for 60 seconds.
        val current = pinPrefs.getLong("locked_until", 0L).let { previous ->
            if (previous in 1..now) 0 else pinPrefs.getInt("failures", 0)
        } + 1
        pinPrefs.edit()
            .putInt("failures", current)
            .putLong("locked_until", if (current >= MAX_FAILURES) System.currentTimeMillis() + LOCK_MILLIS else 0L)
            .commit()
    }

    fun remainingLockoutSeconds(): Long = remainingLockSeconds()

    fun remainingLockSeconds(): Long {
        val lockedUntil = pinPrefs.getLong("locked_until", 0L)
        // Rounds up to whole seconds, so 1,500 ms left gives (1500 + 999) / 1000 = 2; a zero or
        // past deadline gives a negative value that is raised to 0.
        return ((lockedUntil - System.currentTimeMillis() + 999) / 1000).coerceAtLeast(0L)
    }

    fun requiresPin(section: String): Boolean {
        val canAccessSettings = ParentalControl(context).activePolicy().canAccessSettings
        // When the active policy denies settings access, these management sections always need the
        // PIN; otherwise each section follows its require_pin_ flag, and unknown sections need
        // none.
        val managementOnly = section in listOf("playlists", "epg", "channel_options", "group_options")
        return if (
            !canAccessSettings &&
            managementOnly
        ) true
        else when (section) {
            "settings" -> lockPrefs.getBoolean("require_pin_settings", false)
            "playlists" -> lockPrefs.getBoolean("require_pin_playlists", false)
            "channel_options" -> lockPrefs.getBoolean("require_pin_channel_options", false)
            "group_options" -> lockPrefs.getBoolean("require_pin_group_options", false)
            "epg" -> lockPrefs.getBoolean("require_pin_epg", false)
            else -> false
        }
    }

    /** The locked category ids, under the name the channel loader reads them by. */
    fun getLockedCategoryIdsSet(): Set<String> = getLockedCategories()

    fun getLockedCategories(): Set<String> =
        lockPrefs.getStringSet("locked_categories", emptySet()) ?: emptySet()

    /**
     * Every other entry becomes text, so booleans turn into "true" or "false", which restoreLocks
     * turns back into booleans.
     */
    fun getSettingsSnapshot(): Map<String, String> = lockPrefs.all
        .filterKeys { it != "pin_hash" && it != "locked_categories" }
        .mapValues { it.value.toString() }

    /** The section-lock settings, as profile snapshots store them. */
    fun getLockedEntries(): Map<String, String> = getSettingsSnapshot()

    /**
     * Puts a profile's saved locks in place: its locked categories, legacy hash and section-lock
     * settings ("true"/"false" back to booleans) replace the current ones.
     */
    fun restoreLocks(lockedCategories: Set<String>, pinHash: String?, settings: Map<String, String>) {
        // clear() in the same editor removes every existing entry, so keys missing from the
        // snapshot do not survive.
        val editor = lockPrefs.edit().clear().putStringSet("locked_categories", lockedCategories)
        if (pinHash != null) editor.putString("pin_hash", pinHash)
        for ((key, value) in settings) {
            // Only the exact texts "true" and "false" become booleans; any other value, numbers
            // included, is stored as a string.
            when (value) {
                "true", "false" -> editor.putBoolean(key, value.toBoolean())
                else -> editor.putString(key, value)
            }
        }
        editor.commit()
    }

    fun getVerifier(): String? {
        val stored = pinPrefs.getString("verifier", null) ?: return null
        // A value that cannot be decrypted reads as no verifier, which sends verifyPin to the
        // legacy hash.
        return runCatching { AccountTokenCipher.decrypt(stored) }.getOrNull()
    }

    // Legacy PINs are stored as an unsalted SHA-256 hex string.
    private fun verifyLegacyPin(pin: String): Boolean {
        // Lowercase hex of SHA-256(pin) is compared with the stored text; with no stored hash
        // there is no match.
        val expected = lockPrefs.getString("pin_hash", null) ?: return false
        return MessageDigest.isEqual(
            expected.toByteArray(),
            MessageDigest.getInstance("SHA-256").digest(pin.toByteArray())
                .joinToString("") { "%02x".format(it) }.toByteArray()
        )
    }

    private fun compareEncoded(encoded: String, pin: String): Boolean {
        return runCatching {
            val parts = encoded.split(':')
            // A malformed string, bad Base64 or key failure ends in false through getOrDefault.
            require(parts.size == 3 && parts[0] == "v1")
            val salt = Base64.decode(parts[1], Base64.NO_WRAP)
            val expected = Base64.decode(parts[2], Base64.NO_WRAP)
            val spec = PBEKeySpec(pin.toCharArray(), salt, PIN_ITERATIONS, 256)
            val actual = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
            spec.clearPassword()
            // A 32-byte salt may be the hex text of an imported 16-byte salt, so a mismatch is
            // tried once more with the decoded bytes.
            MessageDigest.isEqual(actual, expected) || salt.size == 32 &&
                compareSubmittedHexSalt(salt, expected, pin)
        }.getOrDefault(false)
    }

    // Imported verifiers keep the hex salt as text; also try the decoded salt bytes.
    private fun compareSubmittedHexSalt(
        salt: ByteArray,
        expected: ByteArray,
        pin: String
    ): Boolean {
        return runCatching {
            // The salt bytes are read as hex text and decoded, so 32 hex characters give the 16
            // bytes that are hashed.
            val spec = PBEKeySpec(
                pin.toCharArray(),
                salt.toString(Charsets.UTF_8).hexToBytes(),
                PIN_ITERATIONS,
                256
            )
            val actual = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
            spec.clearPassword()
            MessageDigest.isEqual(actual, expected)
        }.getOrDefault(false)
    }

    /**
     * Each pair of characters becomes one byte, so "a1" gives (10 shl 4) + 1 = 161, stored as the
     * byte 0xA1.
     */
    private fun String.hexToBytes(): ByteArray = ByteArray(length / 2) {
        ((Character.digit(this[it*2],16) shl 4) + Character.digit(this[it*2+1],16)).toByte()
    }

    companion object {
        /**
         * Five failures in a row block PIN entry for 60 seconds.
         */
        private const val MAX_FAILURES = 5
        private const val LOCK_MILLIS = 60_000L
        /**
         * setPin and both checks use the same iteration count, so changing it stops older
         * verifiers from matching.
         */
        private const val PIN_ITERATIONS = 210_000
        @JvmField val randomSeed: ByteArray = SecureRandom().generateSeed(32)
        /**
         * Shared by all instances and cleared by resetAll, importVerifier on a version change, and
         * setServerVersion.
         */
        @JvmField @Volatile var lastVerifiedPin: VerifiedPin? = null
    }
}
