/*
 * Checks a debrid API key against the chosen provider's account endpoint on the IO dispatcher and
 * returns a short account label on success. The key is trimmed and rejected before any request if
 * blank. Otherwise one GET per provider goes through executeJsonGet, and any exception inside the
 * runCatching block becomes a failed Result, including the status checks thrown here. Each branch
 * writes one diagnostic line with the tier or plan and expiry it found. It then picks a label,
 * falling back to "Connected" when the expected field is missing.
 */
package tv.mitalin.iptv.addon

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.DiagnosticLog

internal suspend fun DirectDebridResolver.verifyAccount(
    apiKey: String,
    provider: DebridProvider
): Result<String> = withContext(Dispatchers.IO) {
    // Trimming first means a key of only spaces counts as empty, and surrounding whitespace never
    // reaches a URL or request.
    val key = apiKey.trim()
    if (key.isBlank()) {
        return@withContext Result.failure(IllegalArgumentException("API key is empty"))
    }
    // Network errors, parse errors and the IllegalStateException thrown below for a non-success
    // status all come back as Result.failure carrying that exception.
    runCatching {
        when (provider) {
            DebridProvider.REAL_DEBRID -> {
                val user = executeJsonGet("https://api.real-debrid.com/rest/1.0/user", key)
                val name = stringOrNull(user, "username") ?: "Connected"
                val type = stringOrNull(user, "type").orEmpty()
                // RD returns the premium expiry as "expiration" next to the account type.
                val expiresRaw = stringOrNull(user, "expiration")
                // Keeps at most the first ten characters for the log, and shorter strings pass
                // through unchanged. A missing field logs as "none".
                val expires = expiresRaw?.take(10)
                DiagnosticLog.log(
                    "debrid",
                    30,
                    "account provider=realdebrid tier=${type.ifBlank { "unknown" }} exp=${expires ?: "none"}",
                    "debrid"
                )
                // With username "u1" and type "premium" the label is "u1 (premium)". A blank type
                // gives just the name.
                if (type.isNotBlank()) "$name ($type)" else name
            }
            DebridProvider.TORBOX -> {
                val user = executeJsonGet("https://api.torbox.app/v1/api/user/me", key)
                // A missing "data" object leaves plan and expiry null. The log then shows plan=-1
                // and exp=none, and the label becomes "Connected".
                val data = user.getAsJsonObject("data")
                val plan = data?.let { it.intOrNull("plan") }
                // TorBox reports premium expiry as "premium_expires_at".
                val expiresRaw = data?.let { stringOrNull(it, "premium_expires_at") }
                val expires = expiresRaw?.take(10)
                DiagnosticLog.log(
                    "debrid",
                    30,
                    "account provider=torbox plan=${plan ?: -1} exp=${expires ?: "none"}",
                    "debrid"
                )
                data?.let { stringOrNull(it, "email") } ?: "Connected"
            }
            DebridProvider.PREMIUMIZE -> {
                // The key is URL-encoded because it is placed in the query string.
                val encoded = urlEncode(key)
                val user = executeJsonGet("https://www.premiumize.me/api/account/info?apikey=$encoded", key)
                // stringOrNull yields null for a missing status, and null.equals("success") is
                // false, so an absent status is treated like a rejected key.
                if (!stringOrNull(user, "status").equals("success", ignoreCase = true)) {
                    throw IllegalStateException(stringOrNull(user, "message") ?: "Invalid Premiumize API key")
                }
                // Premiumize gives "premium_until" as a unix timestamp; derive free/premium from it.
                val expUnix = user.longOrNull("premium_until")
                // Both sides are in seconds. A premium_until of 1000 against a current time of
                // 2000 s gives free, and a missing value also counts as free.
                val isPremium = expUnix != null && expUnix > System.currentTimeMillis() / 1000L
                DiagnosticLog.log(
                    "debrid",
                    30,
                    "account provider=premiumize tier=${if (isPremium) "premium" else "free"} expUnix=${expUnix ?: 0L}",
                    "debrid"
                )
                "Account #${stringOrNull(user, "customer_id") ?: "Connected"}"
            }
            DebridProvider.ALLDEBRID -> {
                val encoded = urlEncode(key)
                val user = executeJsonGet("https://api.alldebrid.com/v4/user?agent=Mitalin&apikey=$encoded", key)
                // Uses the same status rule as Premiumize. The error text comes from error.message
                // when that field is present.
                if (!stringOrNull(user, "status").equals("success", ignoreCase = true)) {
                    val message = user.getAsJsonObject("error")
                        ?.let { stringOrNull(it, "message") }
                        ?: "Invalid AllDebrid API key"
                    throw IllegalStateException(message)
                }
                val data = user.getAsJsonObject("data")
                val account = data?.getAsJsonObject("user")
                // AllDebrid gives "isPremium" (boolean) + "premiumUntil" (unix timestamp).
                val isPremium = account?.let { it.booleanOrNull("isPremium") } ?: false
                val premiumUntil = account?.let { it.longOrNull("premiumUntil") } ?: 0L
                DiagnosticLog.log(
                    "debrid",
                    30,
                    "account provider=alldebrid tier=${if (isPremium) "premium" else "free"} expUnix=$premiumUntil",
                    "debrid"
                )
                // The label is the account username, or "Connected" when it is absent.
                account?.let { stringOrNull(it, "username") } ?: "Connected"
            }
        }
    }
}
