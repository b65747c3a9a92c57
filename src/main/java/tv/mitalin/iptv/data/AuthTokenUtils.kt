/*
 * Keeps a short-lived in-memory catalog hand-off in XtreamClient.cache, keyed by server URL and
 * username, and reads claims from three-part dot-separated tokens so that sessions can be
 * compared. A catalog stored by cacheCatalog can be taken once by takeCachedCatalog, and
 * evictCachedCatalog drops it without reading it. The token checks read the stored session through
 * AccountSessionStore and compare it with a caller's token, either exactly, by subject claim or
 * through AccountApiClient.tokensMatch.
 */
package tv.mitalin.iptv.data

import android.content.Context
import android.util.Base64
import org.json.JSONObject
import tv.mitalin.iptv.data.model.Category
import tv.mitalin.iptv.data.model.Channel

object AuthTokenUtils {

    fun cacheCatalog(
        serverUrl: String,
        username: String,
        categories: List<Category>,
        channels: List<Channel>,
        vodCategories: List<Category>,
        seriesCategories: List<Category>,
    ) {
        val key = "${serverUrl.trimEnd('/')}|$username"
        XtreamClient.cache[key] = PreFetchedLive(
            categories = categories,
            channels = channels,
            vodCategories = vodCategories,
            seriesCategories = seriesCategories,
        )
    }

    internal fun takeCachedCatalog(serverUrl: String, username: String): PreFetchedLive? {
        val key = "${serverUrl.trimEnd('/')}|$username"
        // The entry is removed before its age is checked, so a stale catalog is discarded and a
        // fresh one can be taken only once.
        val cached = XtreamClient.cache.remove(key) ?: return null
        val ageMs = System.currentTimeMillis() - cached.timestampMs
        // Entries older than ten minutes (600,000 ms) are treated as absent.
        if (ageMs > 10 * 60 * 1000L) return null
        return cached
    }

    fun evictCachedCatalog(serverUrl: String, username: String) {
        val key = "${serverUrl.trimEnd('/')}|$username"
        XtreamClient.cache.remove(key)
    }

    fun isTokenValid(context: Context, expectedToken: String): Boolean {
        val session = AccountSessionStore(context).readSession() ?: return false
        val currentToken = session.token
        if (currentToken == expectedToken) return true
        val currentSub = getTokenSubject(currentToken)
        val expectedSub = getTokenSubject(expectedToken)
        // A token with different text still counts as valid when both tokens carry the same
        // non-empty subject. Two unreadable tokens both give "" and are rejected.
        return currentSub.isNotEmpty() && currentSub == expectedSub
    }

    /** The bare token: surrounding space, a "Bearer " prefix and quotes removed. */
    fun normalizeToken(token: String): String =
        token.trim().removePrefix("Bearer ").trim().trim('"')

    /** True when [token] is the signed-in session's token (in any of its spellings). */
    fun isSessionToken(context: Context, token: String): Boolean {
        val session = AccountSessionStore(context).readSession() ?: return false
        return AccountApiClient.tokensMatch(session.token, token)
    }

    /**
     * Returns the payload's "sub" claim, trimmed and lower-cased. It returns "" when the token
     * does not have three parts or its payload fails to decode or parse.
     */
    fun getTokenSubject(token: String): String {
        return runCatching {
            val parts = token.split(".")
            if (parts.size != 3) return ""
            val payload = Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_WRAP)
            val json = JSONObject(String(payload, Charsets.UTF_8))
            json.optString("sub", "").trim().lowercase()
        }.getOrDefault("")
    }

    /**
     * Converts the "exp" claim from seconds to milliseconds, so 1,700,000,000 becomes
     * 1,700,000,000,000. A missing, zero or negative claim, or any parse failure, gives 0.
     */
    fun getTokenExpiryMillis(token: String): Long {
        return runCatching {
            val parts = token.split(".")
            if (parts.size != 3) return 0L
            val payload = Base64.decode(parts[1], Base64.URL_SAFE or Base64.NO_WRAP)
            val json = JSONObject(String(payload, Charsets.UTF_8))
            val exp = json.optLong("exp", 0L)
            if (exp > 0) exp * 1000L else 0L
        }.getOrDefault(0L)
    }
}
