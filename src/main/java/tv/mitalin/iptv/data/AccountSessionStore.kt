/*
 * Keeps the signed-in account's token, refresh token, email and expiry in a private
 * SharedPreferences file, encrypting tokens through AccountTokenCipher. storeSession turns the
 * server's expiry and cache time into a remaining lifetime. It saves that lifetime against the
 * wall clock in prefs, and against elapsedRealtime in companion fields that every instance shares.
 * readSession decrypts the stored values, re-encrypts any plain ones in place, and rebuilds a
 * MitalinSession. clearSession wipes the session together with the account's sync prefs, the
 * remembered PIN and the entitlement.
 */
package tv.mitalin.iptv.data

import android.content.Context
import android.os.SystemClock
import android.util.Base64
import org.json.JSONObject

/** The signed-in account as the screens ask for it: the stored session. */
typealias AccountRepository = AccountSessionStore

class AccountSessionStore(context: Context) {
    private val appContext = context.applicationContext
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * Captured once at construction, so changing defaultCrypto later does not affect stores that
     * already exist.
     */
    private val crypto: AccountTokenCipher = defaultCrypto

    /** The signed-in account's session, or null when signed out. */
    fun currentAccount(): MitalinSession? = readSession()

    fun getAccount(): MitalinSession? = readSession()

    fun readSession(): MitalinSession? {
        val storedToken = prefs.getString(KEY_TOKEN, null) ?: return null
        val token = try {
            // The prefix marks values that are already encrypted. A plain stored token is
            // encrypted and written back, and the plain text is still returned this time.
            if (storedToken.startsWith(TOKEN_PREFIX)) {
                crypto.decrypt(storedToken)
            } else {
                prefs.edit().putString(KEY_TOKEN, crypto.encrypt(storedToken)).apply()
                storedToken
            }
        } catch (e: Exception) {
            // A token that cannot be decrypted clears every key, which signs the user out.
            prefs.edit().clear().apply()
            return null
        }
        val storedRefreshToken = prefs.getString(KEY_REFRESH_TOKEN, null)
        // A blank or undecryptable refresh token becomes null but keeps the session alive.
        val refreshToken = storedRefreshToken?.takeIf { it.isNotBlank() }?.let { refreshToken ->
            runCatching {
                if (refreshToken.startsWith(TOKEN_PREFIX)) {
                    crypto.decrypt(refreshToken)
                } else {
                    prefs.edit().putString(KEY_REFRESH_TOKEN, crypto.encrypt(refreshToken)).apply()
                    refreshToken
                }
            }.getOrNull()
        }
        // A stored 0 means no expiry was saved, so the expiry is taken from the token itself.
        val expiresAt = prefs.getLong(KEY_TOKEN_EXPIRES_AT_MS, 0L).takeIf { it > 0L }
        return MitalinSession(
            token = token,
            email = prefs.getString(KEY_EMAIL, "").orEmpty(),
            refreshToken = refreshToken,
            tokenExpiresAtEpochMs = expiresAt ?: AuthTokenUtils.getTokenExpiryMillis(token),
            tokenExpiresAtElapsedRealtimeMs = if (cachedToken == token) cachedTokenExpiry else 0L,
        )
    }

    fun storeSession(token: String, email: String, refreshToken: String?, expiresAt: String?, cachedAt: String?) {
        val previousEmail = prefs.getString(KEY_EMAIL, "").orEmpty()
        IptvSettings.stampLegacyOwner(appContext, previousEmail)
        IptvSettings.stampResumeOwner(appContext, previousEmail)
        // The cache time falls back to the token's iat claim; if neither is available, no lifetime
        // can be derived.
        val expiryMs = expiresAt.parseEpgTimestamp() ?: AuthTokenUtils.getTokenExpiryMillis(token)
        val cachedAtMs = cachedAt.parseEpgTimestamp() ?: run {
            // Falls back to the JWT "iat" claim, in milliseconds.
            val parts = token.split('.')
            val issuedAtMs = if (parts.size != 3) {
                0L
            } else {
                runCatching {
                    val payloadBytes = Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_WRAP)
                    val iat = JSONObject(String(payloadBytes, Charsets.UTF_8)).optLong("iat", 0L)
                    if (iat > 0L) iat * 1000L else 0L
                }.getOrDefault(0L)
            }
            issuedAtMs.takeIf { it > 0L }
        }
        // For example, an expiry of 10:00 with a cache time of 09:00 gives 3,600,000 ms. A gap of
        // 30 s is raised to the 60,000 ms floor.
        val skewMs = if (expiryMs > 0L && cachedAtMs != null && expiryMs > cachedAtMs) {
            (expiryMs - cachedAtMs).coerceAtLeast(60_000L)
        } else {
            // Without a lifetime, cached values are dropped only if they belong to a different
            // token.
            if (cachedToken != token) {
                cachedToken = null
                cachedTokenExpiry = 0L
            }
            null
        }
        if (skewMs != null) {
            val skewElapsed = SystemClock.elapsedRealtime()
            if (skewElapsed > 0L) {
                cachedToken = token
                cachedTokenExpiry = skewElapsed + skewMs
            }
        }
        // Rebasing onto the local clock keeps a skewed device clock from ending the session early
        // or late.
        val localExpiry = if (skewMs != null) System.currentTimeMillis() + skewMs else expiryMs.takeIf { it > 0L }
        val editor = prefs.edit()
            .putString(KEY_TOKEN, crypto.encrypt(token))
            .putString(KEY_EMAIL, email)
        if (!refreshToken.isNullOrBlank()) editor.putString(KEY_REFRESH_TOKEN, crypto.encrypt(refreshToken))
        if (localExpiry != null && localExpiry > 0L) editor.putLong(KEY_TOKEN_EXPIRES_AT_MS, localExpiry) else editor.remove(KEY_TOKEN_EXPIRES_AT_MS)
        // commit writes synchronously, so the new session can be read as soon as this returns.
        editor.commit()
    }

    fun readEmail(): String? {
        // Returns null when the email is empty or no token is stored.
        val email = prefs.getString(KEY_EMAIL, null)?.trim()?.lowercase()
        return email?.takeIf { it.isNotEmpty() && prefs.contains(KEY_TOKEN) }
    }

    fun clearSession() {
        cachedToken = null
        cachedTokenExpiry = 0L
        val email = prefs.getString(KEY_EMAIL, "").orEmpty()
        IptvSettings.stampLegacyOwner(appContext, email)
        IptvSettings.stampResumeOwner(appContext, email)
        // The prefs have not been cleared yet, so this still reads the old email to find the
        // account's sync file.
        val sessionEmail = AccountSessionStore(appContext).readSession()?.email.orEmpty().trim().lowercase()
        appContext.getSharedPreferences("account_sync_" + SyncedEpgPlan.accountKey(sessionEmail), Context.MODE_PRIVATE)
            .edit().clear().commit()
        ParentalPinStore.lastVerifiedPin = null
        prefs.edit().clear().apply()
        runCatching { EntitlementManager(appContext).clearEntitlement() }
    }

    companion object {
        private const val PREFS_NAME = "mitalin_account"
        private const val KEY_TOKEN = "token"
        private const val KEY_REFRESH_TOKEN = "refresh_token"
        private const val KEY_TOKEN_EXPIRES_AT_MS = "token_expires_at_ms"
        private const val KEY_EMAIL = "email"
        private const val TOKEN_PREFIX = "account:v1:"
        @Volatile internal var defaultCrypto: AccountTokenCipher = AccountTokenCipher
        /**
         * Lives in the companion, so it is shared by every store instance in the process.
         */
        @Volatile private var cachedToken: String? = null
        @Volatile private var cachedTokenExpiry: Long = 0L
    }
}
