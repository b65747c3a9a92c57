/*
 * Performs one authenticated GET against the Trakt API and returns the status, page count and
 * parsed JSON. run loads the user's Trakt settings and a fresh token, then fetches through
 * fetchWithRetry, which tries once more after an IOException. A 401 leads to one token refresh and
 * refetch, and a 429 or 502-504 leads to one delayed retry. Null means the account is
 * unconfigured, there is no token, or the network failed; a network failure is also saved as a
 * status.
 */
package app.tracking

import android.content.Context
import okhttp3.Request
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import okhttp3.OkHttpClient

internal class TraktFetchJob(
    private val context: Context,
    private val username: String,
    private val path: String,
) {
    suspend fun run(scope: CoroutineScope): ApiResponse? {
        val store = IntegrationsStore(context)
        val cfg = store.loadIntegrations(username).trakt
        if (!cfg.isConfigured) return null
        val tokenStart = ScrobbleSync.getFreshToken(store, username, cfg) ?: return null

        // Copy of the shared client with a timeout of at least 20 seconds
        val clientBuilder = ScrobbleSync.httpClient.newBuilder()
        // A shared timeout of 10 s becomes 20 s here, while 30 s stays 30 s.
        clientBuilder.readTimeout(maxOf(ScrobbleSync.httpClient.readTimeoutMillis, 20_000).toLong(), TimeUnit.MILLISECONDS)
        val client = clientBuilder.build()
        var fetched = fetchWithRetry(scope, path, cfg, client, tokenStart)
            ?: run {
                store.saveStatus("trakt", "Network error reaching Trakt", username)
                return null
            }
        var token = tokenStart
        // A refresh is tried only when both a refresh token and a client secret exist; if the
        // refresh or the refetch fails, the original 401 response is kept.
        if (fetched.first.code == 401 && !cfg.refreshToken.isBlank() && !cfg.clientSecret.isBlank()) {
            ScrobbleSync.refreshTraktToken(store, username, cfg)?.let { refreshed ->
                token = refreshed
                fetchWithRetry(scope, path, cfg, client, refreshed)?.let { fetched = it }
            }
        }
        var resp = fetched.first
        if (resp.code == 429 || resp.code in listOf(502, 503, 504)) {
            // Retry-After is clamped to 1..5 seconds, so a value of 30 waits 5000 ms; a missing
            // header waits 2000 ms, and gateway errors wait 1200 ms.
            val delMs = if (resp.code == 429) (fetched.second?.coerceIn(1L, 5L) ?: 2L) * 1000L else 1200L
            delay(delMs)
            // token holds the refreshed value if one was obtained; a failed retry keeps the
            // earlier response.
            fetchWithRetry(scope, path, cfg, client, token)?.let { resp = it.first }
        }
        if (resp.code == 401 || resp.code == 403) {
            store.saveStatus("trakt", "HTTP ${resp.code} — reconnect Trakt", username)
        }
        return resp
    }

    private companion object {
        suspend fun fetchWithRetry(
            scope: CoroutineScope,
            path: String,
            cfg: TraktIntegrationConfig,
            client: OkHttpClient,
            token: String,
        ): Pair<ApiResponse, Long?>? =
            try {
                performRequest(path, cfg, client, token)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine stops instead of retrying.
                throw e
            } catch (e: IOException) {
                delay(600L)
                // The second attempt swallows any exception and yields null, which run reports as
                // a network error.
                runCatching { performRequest(path, cfg, client, token) }.getOrNull()
            }

        fun performRequest(
            path: String,
            cfg: TraktIntegrationConfig,
            client: OkHttpClient,
            token: String,
        ): Pair<ApiResponse, Long?> {
            val req = Request.Builder().apply {
                url("https://api.trakt.tv/$path")
                header("User-Agent", "MediaApp/1.0 (+https://mediaapp.example)")
                header("trakt-api-version", "2")
                header("trakt-api-key", cfg.clientId.trim())
                header("Authorization", "Bearer $token")
                get()
            }.build()
            client.newCall(req).execute().use { r ->
                val body = r.body?.string().orEmpty()
                val pageCount = r.header(
                    "X-Pagination-Page-Count"
                )?.toIntOrNull()?.takeIf { it >= 1 } ?: 1
                val retryAfter = r.header("Retry-After")?.trim()?.toLongOrNull()
                val root = if (body.isBlank()) {
                    JsonObject()
                } else {
                    // A body that cannot be parsed becomes an empty JsonObject instead of
                    // throwing.
                    runCatching { JsonParser.parseString(body) }.getOrDefault(JsonObject())
                }
                return ApiResponse(r.code, pageCount, root) to retryAfter
            }
        }
    }
}
