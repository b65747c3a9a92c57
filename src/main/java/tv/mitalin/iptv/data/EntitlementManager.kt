/*
 * Stores and checks a paid entitlement as an encrypted JSON record in private preferences.
 * saveEntitlement builds the record from a plan, a token and two header timestamps, seals it with
 * AccountSessionStore.defaultCrypto, and resets the shared in-memory cache. isEntitlementValid
 * decrypts the record, or reuses the cached copy, and ties it to the signed-in account by hashed
 * token, subject or email. It then accepts the record if it is permanent, if it is inside a
 * same-boot elapsed-time window, or if it is inside a wall-clock window. clearEntitlement drops
 * the record and the cache and sets the plan label to "free".
 */
package tv.mitalin.iptv.data

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import org.json.JSONObject
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID

class EntitlementManager(context: Context) {
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences("entitlement_prefs", Context.MODE_PRIVATE)

    /** The boot the verified record's elapsed time belongs to. */
    fun bootId(): String = bootMarker()

    /**
     * On API 24 and later this is the device boot count when the setting reads as zero or more.
     * Otherwise it is sessionId, which is new in each process, so the elapsed window then lasts
     * only within one process.
     */
    private fun bootMarker(): String {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val bootCount = Settings.Global.getInt(appContext.contentResolver, Settings.Global.BOOT_COUNT, -1)
            if (bootCount >= 0) return bootCount.toString()
        }
        return sessionId
    }

    /**
     * Nothing is written when entitled is true but the token is null or blank, so the previous
     * record stays. A false entitled always clears it.
     */
    fun saveEntitlement(plan: String, token: String?, expiresAtHeader: String?, entitlementExpiresAtHeader: String?, entitled: Boolean) {
        if (entitled && token != null && token.isNotBlank()) {
            val normalizedPlan = plan.trim().lowercase(Locale.ROOT)
            val expiresAtEpochMs = expiresAtHeader.parseEpgTimestamp()
            // The reference time is parsed from the second header and falls back to the current
            // wall-clock time when parsing yields null.
            val verifiedAtEpochMs = entitlementExpiresAtHeader.parseEpgTimestamp() ?: System.currentTimeMillis()
            // A missing or unparseable expiry makes the grant permanent, whatever the plan.
            val permanent = expiresAtEpochMs == null || normalizedPlan in setOf("lifetime", "premium", "test", "pro", "forever")
            // Example: expiry 10:00:00 and reference 09:00:00 give 3,600,000 ms. An expiry before
            // the reference is clamped to 0, which leads to a clear unless the grant is permanent.
            val remainingMs = expiresAtEpochMs?.minus(verifiedAtEpochMs)?.coerceAtLeast(0L) ?: 0L

            if (permanent || remainingMs > 0L) {
                val currentEmail = runCatching {
                    AccountSessionStore(appContext).readSession()?.email?.trim()?.lowercase(Locale.ROOT)
                }.getOrNull().orEmpty()
                val tokenSub = AuthTokenUtils.getTokenSubject(token)
                val now = System.currentTimeMillis()
                // The deadline is re-anchored to this device's clock as now plus the remaining
                // time. It is 0 when there is no expiry.
                val grantDeadlineMs = if (expiresAtEpochMs != null) now + remainingMs else 0L
                val json = JSONObject().apply {
                    put("version", 2)
                    put("permanent", permanent)
                    put("remainingMs", remainingMs)
                    put("expiresAtEpochMs", grantDeadlineMs)
                    put("verifiedElapsedMs", SystemClock.elapsedRealtime())
                    put("boot", bootMarker())
                    put("entitled", true)
                    put("plan", if (plan.isBlank()) "lifetime" else plan)
                    put("tokenHash", sha256Hex(token))
                    if (tokenSub.isNotEmpty()) put("subHash", sha256Hex(tokenSub))
                    if (currentEmail.isNotEmpty()) put("emailHash", sha256Hex(currentEmail))
                    put("verifiedAtMs", now)
                }
                // If sealing throws, the old sealed record is removed, so later checks fail even
                // though the plan label below is still written.
                val sealed = runCatching { AccountSessionStore.defaultCrypto.encrypt(json.toString()) }.getOrNull()
                prefs.edit()
                    .apply {
                        if (sealed != null) {
                            putString(sealedKey, sealed)
                        } else {
                            remove(sealedKey)
                        }
                    }
                    .putString("cached_plan_name", if (plan.isNotBlank()) plan else "lifetime")
                    .apply()
                // Resetting the shared cache makes the next check decrypt the new record.
                cachedEntitlement = null
                cachedSealKey = null
            } else {
                clearEntitlement()
            }
        } else if (!entitled) {
            clearEntitlement()
        }
    }

    fun loadEntitlement(): Entitlements = if (isEntitlementValid()) {
        Entitlements(ownsAllFeatures = true, unlockedFeatures = Entitlements.FEATURE_KEYS)
    } else {
        Entitlements.DEFAULT
    }

    /**
     * A result needs three things: a sealed record, a token in the "mitalin_account" preferences
     * and a readable session. Without any of them the result is false before decryption.
     */
    fun isEntitlementValid(): Boolean {
        val sealed = prefs.getString(sealedKey, null) ?: return false
        val account = appContext.getSharedPreferences("mitalin_account", Context.MODE_PRIVATE)
        val currentToken = account.getString("token", null) ?: return false
        // The cache is reused only while both the ciphertext and the stored token are unchanged.
        val sealKey = sealed + "|" + currentToken
        val session = AccountSessionStore(appContext).readSession() ?: return false
        return try {
            val json = if (cachedEntitlement != null && cachedSealKey == sealKey) {
                cachedEntitlement!!
            } else {
                JSONObject(AccountSessionStore.defaultCrypto.decrypt(sealed))
            }
            // A record with any version other than 2 is rejected and never cached.
            if (json.optInt("version") != 2) {
                return false
            }
            cachedSealKey = sealKey
            cachedEntitlement = json

            val rawToken = session.token
            val tokenMatch = json.optString("tokenHash") == sha256Hex(rawToken)
            val subMatch = run {
                val storedSubHash = json.optString("subHash", "")
                val currentSubHash = AuthTokenUtils.getTokenSubject(rawToken)
                storedSubHash.isNotEmpty() && currentSubHash.isNotEmpty() && storedSubHash == sha256Hex(currentSubHash)
            }
            val emailMatch = run {
                val storedEmailHash = json.optString("emailHash", "")
                val currentEmail = session.email.trim().lowercase(Locale.ROOT)
                storedEmailHash.isNotEmpty() && currentEmail.isNotEmpty() && storedEmailHash == sha256Hex(currentEmail)
            }
            // Any one matching hash (raw token, token subject or lowercased email) is enough to
            // tie the record to the session.
            if (!json.optBoolean("entitled", false) || (!tokenMatch && !subMatch && !emailMatch)) {
                return false
            }
            if (json.optBoolean("permanent", false)) {
                return true
            }

            val remainingMs = json.optLong("remainingMs")
            val verifiedElapsedMs = json.optLong("verifiedElapsedMs")
            val currentElapsedMs = SystemClock.elapsedRealtime()
            // Example: with remaining 3,600,000 and verified at elapsed 1,000,000, this holds on
            // the same boot while elapsed is in [1,000,000, 4,600,000).
            if (remainingMs > 0L &&
                json.optString("boot").isNotBlank() &&
                json.optString("boot") == bootMarker() &&
                currentElapsedMs >= verifiedElapsedMs &&
                currentElapsedMs - verifiedElapsedMs < remainingMs
            ) {
                return true
            }

            // Outside the same-boot elapsed window, fall back to wall-clock expiry.
            val nowEpochMs = System.currentTimeMillis()
            // A stored deadline of 0 falls back to verifiedAtMs plus remainingMs.
            val expiresAtEpochMs = json.optLong("expiresAtEpochMs", 0L).takeIf { it > 0L }
                ?: (json.optLong("verifiedAtMs", 0L) + json.optLong("remainingMs", 0L))
            val verifiedAtEpochMs = json.optLong("verifiedAtMs", 0L)
            // The current time may be up to 60 s earlier than the verification time and still
            // pass.
            verifiedAtEpochMs > 0L &&
                nowEpochMs >= verifiedAtEpochMs - 60_000L &&
                nowEpochMs < expiresAtEpochMs
        } catch (e: Exception) {
            // A decryption or parse failure clears the cache, so the next call decrypts again.
            cachedEntitlement = null
            cachedSealKey = null
            false
        }
    }

    /** The plan name of the last answer ("free" after sign-out), for the account page's label. */
    fun cachedPlanName(): String? = prefs.getString("cached_plan_name", null)

    /** [isEntitlementValid] under the names the premium gates call it by: one rule. */
    fun isPremium(): Boolean = isEntitlementValid()

    fun hasPremium(): Boolean = isEntitlementValid()

    fun isLicensed(): Boolean = isEntitlementValid()

    /**
     * This also empties AccountTokenCipher.entitlementFreshCache, and the plan label becomes
     * "free".
     */
    fun clearEntitlement() {
        cachedEntitlement = null
        cachedSealKey = null
        AccountTokenCipher.entitlementFreshCache.evictAll()
        prefs.edit().remove(sealedKey).putString("cached_plan_name", "free").apply()
    }

    internal companion object {
        private const val sealedKey = "keystore_sealed_entitlement_v1"
        /**
         * This is generated once per process, when the companion object is initialized.
         */
        private val sessionId = UUID.randomUUID().toString()
        /** The verified record (read only outside; set by the check above). */
        @Volatile
        var cachedEntitlement: JSONObject? = null
            private set
        @Volatile
        private var cachedSealKey: String? = null
        /**
         * This yields lowercase hex with two characters per byte, 64 characters in all.
         */
        private fun sha256Hex(value: String): String {
            val bytes = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
            return bytes.joinToString("") { "%02x".format(it) }
        }
    }
}
