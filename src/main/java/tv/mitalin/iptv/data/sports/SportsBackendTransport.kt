/*
 * Builds sports providers whose HTTP client, when a signed-in token exists, sends ESPN and
 * TheSportsDB requests through the account backend's feed endpoint instead. provider wraps both
 * sources in a composite behind CachedSportsProvider, with a fingerprint string that depends on
 * whether a token is present. bridgedClient assembles an OkHttp client whose Bridge interceptor
 * rewrites each request, attaches a bearer token, refreshes it once on 401 and retries a second
 * base after I/O errors or 5xx answers. Without a token, both providers are built without that
 * client.
 */
package tv.mitalin.iptv.data.sports

import android.content.Context
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import tv.mitalin.iptv.data.AccountApiClient
import tv.mitalin.iptv.data.AccountSessionStore
import tv.mitalin.iptv.data.AuthTokenUtils

object SportsBackendTransport {
    private const val DEFAULT_EDGE_URL = "https://edge.streamapp.example"

    fun espn(context: Context): EspnSportsProvider {
        // Without a token, the provider keeps its own default client.
        val client = bridgedClient(context) ?: return EspnSportsProvider()
        return EspnSportsProvider(client)
    }

    fun theSportsDb(context: Context): TheSportsDbProvider {
        val client = bridgedClient(context)
        // Without a bridged client the provider gets the literal key argument. With one, it gets
        // the client and the sharedBackend flag.
        return if (client == null) TheSportsDbProvider("123") else TheSportsDbProvider("server-managed", client, sharedBackend = true)
    }

    fun provider(context: Context): SportsProvider {
        // The fingerprint depends only on whether a non-blank token could be read. A read failure
        // counts as no token.
        val fingerprint = runCatching {
            AccountSessionStore(context).readSession()?.token?.takeIf { it.isNotBlank() }
        }.getOrNull()
            ?.let { "edge-espn+shared-tsdb-v2" }
            ?: "hybrid-espn+free-tsdb-v1"
        return CachedSportsProvider(
            context,
            CompositeSportsProvider(espn(context), theSportsDb(context)),
            fingerprint
        )
    }

    private fun bridgedClient(context: Context): OkHttpClient? {
        // A failed session read or a blank token disables bridging entirely.
        val token = runCatching { AccountSessionStore(context).readSession()?.token?.takeIf { it.isNotBlank() } }
            .getOrNull() ?: return null
        val cloudBase = "https://streamapp.example".trimEnd('/').toHttpUrlOrNull() ?: return null
        // A non-HTTPS base is accepted only for loopback on port 3187.
        if (!cloudBase.isHttps && !(cloudBase.host == "127.0.0.1" && cloudBase.port == 3187)) return null
        val localBase = cloudBase.host == "127.0.0.1" && cloudBase.port == 3187
        // A loopback base serves as both primary and fallback. Any other base becomes the fallback
        // behind the edge URL.
        val primary = if (localBase) cloudBase.toString() else DEFAULT_EDGE_URL
        val fallback = cloudBase.toString()
        val appContext = context.applicationContext
        val client = AccountApiClient(appContext)
        // Redirects come back to the caller unfollowed. currentToken yields null for a token that
        // fails validation, which makes every intercepted request fail.
        return OkHttpClient.Builder()
            .followRedirects(false)
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(25, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .addInterceptor(
                Bridge(
                    primaryBase = primary,
                    fallbackBase = fallback,
                    currentToken = { if (AuthTokenUtils.isTokenValid(appContext, token)) client.ensureFreshToken(token) else null },
                    refreshToken = { failedToken -> client.refreshSession(failedToken, null)?.token }
                )
            )
            .build()
    }

    /** Rewrites ESPN and TheSportsDB calls into authenticated requests against the backend sports feed. */
    class Bridge(
        private val primaryBase: String,
        private val fallbackBase: String = primaryBase,
        private val currentToken: () -> String?,
        private val refreshToken: (String) -> String?
    ) : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            val url = request.url
            val mapped: Pair<String, String> = when (url.host) {
                "site.api.espn.com" -> "1" to "site/${url.encodedPath.removePrefix("/apis/site/v2/")}"
                "site.web.api.espn.com" -> {
                    val raw = if (url.encodedPath.startsWith("/apis/search/v2")) "search/sports" else "web/${url.encodedPath.removePrefix("/apis/v2/")}"
                    "1" to raw
                }
                "www.thesportsdb.com" -> {
                    val path = when {
                        // The v1 path segments are api, v1, json, key, rest, so dropping four
                        // removes the key segment: /api/v1/json/K/eventsday.php becomes
                        // "v1/eventsday.php".
                        url.encodedPath.startsWith("/api/v1/json/") -> "v1/" + url.pathSegments.drop(4).joinToString("/")
                        url.encodedPath.startsWith("/api/v2/json/") -> "v2/" + url.pathSegments.drop(3).joinToString("/")
                        else -> throw IOException("Unsupported sports operation")
                    }
                    "2" to path
                }
                else -> throw IOException("Unsupported sports source")
            }
            val provider = mapped.first
            val operation = mapped.second
            // send reassigns this captured var on refresh, so a fallback call reuses the refreshed
            // token.
            var token = currentToken() ?: throw IOException("Sports session ended")
            // Both bases share this flag, so each intercept performs at most one refresh.
            var refreshed = false

            // Retries once with a refreshed token when the backend answers 401.
            fun send(base: String): Response {
                val proxied = request.newBuilder()
                    .url(base.toHttpUrl().newBuilder()
                        .encodedPath("/api/sports/feed")
                        .fragment(null)
                        .addQueryParameter("p", provider)
                        .addQueryParameter("path", operation)
                        .apply {
                            // The original query parameters are appended after p and path.
                            for (index in 0 until url.querySize) {
                                addQueryParameter(url.queryParameterName(index), url.queryParameterValue(index))
                            }
                        }
                        .build())
                    .removeHeader("X-API-KEY")
                    .header("Authorization", "Bearer $token")
                    .build()
                val response = chain.proceed(proxied)
                // Non-401 responses are returned as they are, and so is a second 401 after a
                // refresh.
                if (response.code != 401 || refreshed) return response
                refreshed = true
                val recovered = refreshToken(token)
                // Without a new, different token, the original 401 goes back to the caller still
                // open.
                if (recovered == null || recovered == token) return response
                // The 401 body is closed before the same chain proceeds a second time.
                response.close()
                token = recovered
                return chain.proceed(proxied.newBuilder().header("Authorization", "Bearer $token").build())
            }

            val response = try {
                send(primaryBase)
            } catch (e: IOException) {
                // The error is rethrown when there is no distinct fallback or the call was
                // cancelled.
                if (fallbackBase == primaryBase || chain.call().isCanceled()) throw e
                return send(fallbackBase)
            }
            // A 5xx from the primary gets one fallback attempt. The fallback's response is
            // returned whatever its code, and its exceptions propagate.
            return if (response.code >= 500 && fallbackBase != primaryBase) {
                response.close()
                send(fallbackBase)
            } else response
        }
    }
}
