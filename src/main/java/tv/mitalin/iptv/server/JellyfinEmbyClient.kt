package tv.mitalin.iptv.server

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

/**
 * Client for Jellyfin and Emby servers, which share the same authentication
 * and library endpoints.
 */
class JellyfinEmbyClient {

    suspend fun authenticateByName(
        rawUrl: String,
        existingServerId: String?,
        type: ServerType,
        username: String,
        password: String,
    ): Result<MediaServerConfig> = withContext(Dispatchers.IO) {
        // Failures, including the require below, come back as a failed Result rather than a thrown
        // exception.
        runCatching {
            val base = ServerStore.normalizeBaseUrl(rawUrl, defaultPort = 8096)
            require(base.isNotBlank()) { "Server URL is required" }
            val serverId = existingServerId?.takeIf { it.isNotBlank() }
                ?: UUID.randomUUID().toString().replace("-", "").take(10)
            val body = JSONObject().apply {
                // The username is trimmed but the password is sent exactly as typed.
                put("Username", username.trim())
                put("Pw", password)
            }.toString()
            // There is no token before sign-in. The same value goes out under both header names,
            // so either server type can read it.
            val auth = authHeader(token = null, deviceId = "Mitalin_$serverId")
            val request = Request.Builder()
                .url("$base/Users/AuthenticateByName")
                .header("Accept", "application/json")
                .header("Authorization", auth)
                .header("X-Emby-Authorization", auth)
                .post(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
            val response = http.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) error("HTTP ${resp.code}: Authentication failed")
                resp.body?.string() ?: error("Empty response from server")
            }
            parseAuthResponse(
                type = type,
                baseUrl = base,
                serverId = serverId,
                username = username.trim(),
                jsonBody = response,
            )
        }
    }

    suspend fun authenticateWithQuickConnect(
        rawUrl: String,
        serverId: String,
        secret: String,
    ): Result<MediaServerConfig> = withContext(Dispatchers.IO) {
        runCatching {
            val base = ServerStore.normalizeBaseUrl(rawUrl, defaultPort = 8096)
            require(base.isNotBlank()) { "Server URL is required" }
            val auth = authHeader(token = null, deviceId = "Mitalin_$serverId")
            val body = JSONObject().apply { put("Secret", secret) }.toString()
            val request = Request.Builder()
                .url("$base/Users/AuthenticateWithQuickConnect")
                .header("Accept", "application/json")
                .header("Authorization", auth)
                .header("X-Emby-Authorization", auth)
                .post(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
            val response = http.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) error("HTTP ${resp.code}: Quick Connect sign-in failed")
                resp.body?.string() ?: error("Empty response from server")
            }
            parseAuthResponse(
                type = ServerType.JELLYFIN,
                baseUrl = base,
                serverId = serverId,
                username = "",
                jsonBody = response,
            )
        }
    }

    /**
     * Polls a Quick Connect code. The response carries Secret, Code and
     * Authenticated; a 404 means the code has expired.
     */
    suspend fun checkQuickConnect(
        rawUrl: String,
        serverId: String,
        secret: String,
    ): Result<QuickConnectState> = withContext(Dispatchers.IO) {
        runCatching {
            val base = ServerStore.normalizeBaseUrl(rawUrl, defaultPort = 8096)
            val auth = authHeader(token = null, deviceId = "Mitalin_$serverId")
            // The secret is URL-encoded because it travels in the query string.
            val encoded = URLEncoder.encode(secret, "UTF-8")
            val request = Request.Builder()
                .url("$base/QuickConnect/Connect?secret=$encoded")
                .header("Accept", "application/json")
                .header("Authorization", auth)
                .header("X-Emby-Authorization", auth)
                .get()
                .build()
            val response = http.newCall(request).execute().use { resp ->
                if (resp.code == 404) error("Quick Connect code expired.")
                if (!resp.isSuccessful) error("HTTP ${resp.code}")
                // An empty body parses as "{}". The state then keeps the caller's secret, an empty
                // code and authenticated = false.
                resp.body?.string() ?: "{}"
            }
            val parsed = JSONObject(response)
            // Each field is read in PascalCase first, then in lowercase.
            QuickConnectState(
                secret = parsed.optString("Secret").ifBlank { secret },
                code = (parsed.optString("Code").ifBlank { parsed.optString("code") }).trim(),
                authenticated = parsed.optBoolean("Authenticated",
                    parsed.optBoolean("authenticated", false)),
            )
        }
    }

    suspend fun getLibraries(config: MediaServerConfig): List<ServerLibrarySection> =
        withContext(Dispatchers.IO) {
            // A blank token skips the network call. The user gets a recorded error and an empty
            // list rather than an exception.
            if (config.accessToken.isBlank()) {
                val why = "${config.name}: saved login token could not be decrypted — open Manage Servers and press Sign in."
                recordError(config.id, why)
                Log.w("JellyfinEmbyClient", why)
                return@withContext emptyList()
            }
            // runCatching also catches coroutine cancellation, so the getOrElse handler rethrows
            // CancellationException instead of turning it into an empty list and a recorded error.
            runCatching {
                val url = "${config.baseUrl}/Users/${config.userId}/Views"
                val body = http.newCall(buildRequest(url, config)).execute().use { resp ->
                    if (!resp.isSuccessful) {
                        val hint = when (resp.code) {
                            401, 403 -> " (sign in again)"
                            else -> ""
                        }
                        recordError(config.id, "${config.name}: server returned HTTP ${resp.code}$hint")
                        android.util.Log.w("JellyfinEmbyClient",
                            "getLibraries failed for ${config.name}: HTTP ${resp.code}")
                        // Returning from inside use still closes the response; clearError is
                        // skipped, so the recorded message stays until a later call succeeds.
                        return@withContext emptyList()
                    }
                    clearError(config.id)
                    resp.body?.string()
                } ?: return@withContext emptyList()
                val items = JSONObject(body).optJSONArray("Items") ?: JSONArray()
                val out = mutableListOf<ServerLibrarySection>()
                for (idx in 0 until items.length()) {
                    val item = items.optJSONObject(idx) ?: continue
                    val id = item.optString("Id")
                    val name = item.optString("Name")
                    val collectionType = item.optString("CollectionType").lowercase(Locale.US)
                    // Entries without an Id or a Name are skipped.
                    if (id.isBlank() || name.isBlank()) continue
                    // The when has no else branch, so views of any other collection type are left
                    // out. CollectionType is lowercased first, so matching ignores case.
                    when (collectionType) {
                        "movies" -> out.add(
                            ServerLibrarySection(libraryId = id, displayName = name, kind = "movie")
                        )
                        "tvshows" -> out.add(
                            ServerLibrarySection(libraryId = id, displayName = name, kind = "series")
                        )
                        "" -> {
                            // Untyped and mixed views are offered as both a movie and a series section.
                            out.add(ServerLibrarySection("$id|movie", "$name (Movies)", "movie"))
                            // The "|movie" and "|series" suffixes keep the two sections' ids
                            // distinct, since both come from the same view id.
                            out.add(ServerLibrarySection("$id|series", "$name (Series)", "series"))
                        }
                        "mixed" -> {
                            out.add(ServerLibrarySection("$id|movie", "$name (Movies)", "movie"))
                            out.add(ServerLibrarySection("$id|series", "$name (Series)", "series"))
                        }
                    }
                }
                out
            }.getOrElse { error ->
                if (error is CancellationException) throw error
                val why = "${config.name}: ${error::class.java.simpleName} (${error.message ?: "connection failed"})"
                recordError(config.id, why)
                android.util.Log.w("JellyfinEmbyClient", "getLibraries error for ${config.name}", error)
                emptyList()
            }
        }

    companion object {
        /**
         * One lazily built client is shared by every instance, with a 12 s connect timeout and a
         * 20 s read timeout.
         */
        val http: OkHttpClient by lazy {
            OkHttpClient.Builder()
                .connectTimeout(12, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .followRedirects(true)
                .followSslRedirects(true)
                .build()
        }
    }
}
