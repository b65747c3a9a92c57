/*
 * Talks to the media server's HTTP API through one shared OkHttp client. It signs in by user name
 * or by Quick Connect, lists libraries and their items, loads item detail with episodes, builds
 * direct-play stream URLs and reports playback progress. Sign-in returns a MediaServerConfig whose
 * token, user id and base URL are read by every later call that takes a config, and buildRequest
 * puts that token into the auth headers. Quick Connect runs in order: initiate, then
 * checkQuickConnect polls until authenticated, then authenticateWithQuickConnect with the same
 * secret and server id. The library calls record a per-server error message instead of throwing,
 * and listing episodes leaves watch states in a companion cache for takeCachedEpisodeStates to
 * collect.
 */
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
import tv.mitalin.iptv.addon.AddonStream
import tv.mitalin.iptv.addon.AppExtraPerson
import tv.mitalin.iptv.addon.AppExtras
import tv.mitalin.iptv.addon.MetaDetail
import tv.mitalin.iptv.addon.MetaPreview
import tv.mitalin.iptv.addon.MetaVideo
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.LinkedHashMap
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * Client for Jellyfin and Emby servers, which share the same authentication
 * and library endpoints.
 */
class JellyfinEmbyClient {

    /**
     * Latest human-readable failure per server config id, read by lastError. It is a concurrent
     * map because the library calls write to it from IO-dispatcher threads.
     */
    private val lastErrors = ConcurrentHashMap<String, String>()

    /**
     * Blank ids or messages are dropped, so a stored entry always has both. A new message for the
     * same id overwrites the older one.
     */
    private fun recordError(serverId: String, message: String) {
        if (!serverId.isNullOrBlank() && !message.isNullOrBlank()) lastErrors[serverId] = message
    }

    /**
     * Returns null once a later successful getLibraries or getLibraryItems has cleared the entry,
     * or when nothing was ever recorded for this id.
     */
    fun lastError(serverId: String): String? = lastErrors[serverId]

    /**
     * Called only after a successful HTTP response, so a stale failure message disappears as soon
     * as the server answers again.
     */
    private fun clearError(serverId: String) {
        lastErrors.remove(serverId)
    }

    /**
     * Snapshot of one Quick Connect attempt. The secret identifies the attempt in later polls and
     * in the final sign-in, code is the short value the server issued with it, and authenticated
     * turns true once the attempt is approved.
     */
    data class QuickConnectState(
        val secret: String,
        val code: String,
        val authenticated: Boolean,
    )

    /**
     * Builds the value sent in both Authorization and X-Emby-Authorization. The token is trimmed,
     * and a null or blank token leaves the Token part out entirely. For example, token " abc "
     * ends the header with `, Token="abc"`, while a null token makes the header end at the Version
     * part.
     */
    fun authHeader(accessToken: String?, deviceId: String): String {
        val token = accessToken?.trim().orEmpty()
        val tokenPart = if (token.isBlank()) "" else ", Token=\"$token\""
        return "MediaBrowser Client=\"Velora IPTV\", Device=\"TV\", DeviceId=\"$deviceId\", Version=\"1.0\"$tokenPart"
    }

    /**
     * Signs in with a user name and password and returns the resulting config. Every failure is
     * wrapped in the Result rather than thrown: a blank URL, a non-2xx status, an empty body or an
     * unusable auth response.
     */
    suspend fun authenticateByName(
        rawUrl: String,
        existingServerId: String?,
        type: ServerType,
        username: String,
        password: String,
    ): Result<MediaServerConfig> = withContext(Dispatchers.IO) {
        runCatching {
            // 8096 is passed as the default port. A URL that normalizes to blank fails the require
            // on the next line.
            val base = ServerStore.normalizeBaseUrl(rawUrl, defaultPort = 8096)
            require(base.isNotBlank()) { "Server URL is required" }
            // Re-signing an existing server keeps its id, so stored references stay valid.
            // Otherwise a new id is made from a random UUID with the dashes removed, keeping the
            // first 10 hex characters.
            val serverId = existingServerId?.takeIf { it.isNotBlank() }
                ?: UUID.randomUUID().toString().replace("-", "").take(10)
            val body = JSONObject().apply {
                put("Username", username.trim())
                put("Pw", password)
            }.toString()
            // No token exists yet, so the header carries only the client and device fields. The
            // device id is derived from the server id.
            val auth = authHeader(accessToken = null, deviceId = "Mitalin_$serverId")
            val request = Request.Builder()
                .url("$base/Users/AuthenticateByName")
                .header("Accept", "application/json")
                .header("Authorization", auth)
                .header("X-Emby-Authorization", auth)
                .post(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
            // use closes the response even when error() throws inside the block. The body string
            // is read before the response is closed.
            val response = http.newCall(request).execute().use { resp ->
                if (!resp.isSuccessful) error("HTTP ${resp.code}: Authentication failed")
                resp.body?.string() ?: error("Empty response from server")
            }
            // The trimmed user name is passed as the fallback in case the response's User object
            // carries no Name.
            parseAuthResponse(
                type = type,
                baseUrl = base,
                configId = serverId,
                fallbackUsername = username.trim(),
                body = response,
            )
        }
    }

    /**
     * Finishes a Quick Connect sign-in using a secret that checkQuickConnect has reported as
     * authenticated. The serverId passed here becomes the config id of the result.
     */
    suspend fun authenticateWithQuickConnect(
        rawUrl: String,
        serverId: String,
        secret: String,
    ): Result<MediaServerConfig> = withContext(Dispatchers.IO) {
        runCatching {
            val base = ServerStore.normalizeBaseUrl(rawUrl, defaultPort = 8096)
            require(base.isNotBlank()) { "Server URL is required" }
            val auth = authHeader(accessToken = null, deviceId = "Mitalin_$serverId")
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
            // The type is fixed to JELLYFIN here. The fallback user name is empty, so unless the
            // server reports User.Name, the fallback display name is the bare type name with no
            // bracketed user.
            parseAuthResponse(
                type = ServerType.JELLYFIN,
                baseUrl = base,
                configId = serverId,
                fallbackUsername = "",
                body = response,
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
            val auth = authHeader(accessToken = null, deviceId = "Mitalin_$serverId")
            val encoded = URLEncoder.encode(secret, "UTF-8")
            val request = Request.Builder()
                .url("$base/QuickConnect/Connect?secret=$encoded")
                .header("Accept", "application/json")
                .header("Authorization", auth)
                .header("X-Emby-Authorization", auth)
                .get()
                .build()
            // A 404 becomes a failed Result with an expiry message, so the polling caller can stop
            // and start a new code.
            val response = http.newCall(request).execute().use { resp ->
                if (resp.code == 404) error("Quick Connect code expired.")
                if (!resp.isSuccessful) error("HTTP ${resp.code}")
                // A missing body is treated as an empty object. The state then keeps the caller's
                // secret, an empty code and authenticated = false.
                resp.body?.string() ?: "{}"
            }
            // Each field accepts either key casing. The secret falls back to the one passed in, so
            // the returned state can always be used for the next poll.
            val parsed = JSONObject(response)
            QuickConnectState(
                secret = parsed.optString("Secret").ifBlank { secret },
                code = (parsed.optString("Code").ifBlank { parsed.optString("code") }).trim(),
                authenticated = parsed.optBoolean("Authenticated",
                    parsed.optBoolean("authenticated", false)),
            )
        }
    }

    /**
     * Starts Quick Connect and returns the server id together with the first state. The caller
     * must reuse that id for checkQuickConnect and authenticateWithQuickConnect, because a new id
     * is generated whenever existingServerId is null or blank.
     */
    suspend fun initiateQuickConnect(rawUrl: String, existingServerId: String?): Result<Pair<String, QuickConnectState>> = withContext(Dispatchers.IO) {
        runCatching {
            val baseUrl = ServerStore.normalizeBaseUrl(rawUrl, 8096)
            require(baseUrl.isNotBlank()) { "Server URL is required" }

            val serverId = existingServerId?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString().replace("-", "").take(10)
            val deviceId = "Velora_$serverId"
            val authorization = authHeader(null, deviceId)
            // The POST carries a zero-length body with no media type, because the initiate call
            // needs no payload.
            val request = okhttp3.Request.Builder()
                .url("$baseUrl/QuickConnect/Initiate")
                .header("Accept", "application/json")
                .header("Authorization", authorization)
                .header("X-Emby-Authorization", authorization)
                .post(ByteArray(0).toRequestBody(null, 0, 0))
                .build()

            // 401, 403 and 404 are all reported as Quick Connect being disabled. Any other non-2xx
            // status gets a generic message with the code.
            val body = http.newCall(request).execute().use { response ->
                if (response.code == 401 || response.code == 403 || response.code == 404) {
                    throw IllegalStateException("Quick Connect is not enabled on this server.")
                }
                if (!response.isSuccessful) throw IllegalStateException("Quick Connect request failed (HTTP ${response.code})")
                response.body?.string() ?: throw IllegalStateException("Empty response from server")
            }

            val json = JSONObject(body)
            // Accept both PascalCase and camelCase keys.
            val secret = json.optString("Secret").ifBlank { json.optString("secret") }.trim()
            val code = json.optString("Code").ifBlank { json.optString("code") }.trim()
            val authenticated = json.optBoolean("Authenticated", json.optBoolean("authenticated", false))

            // Both a secret and a code are required. Without the secret the attempt cannot be
            // polled, and without the code there is nothing to show, so a partial response fails
            // the Result.
            if (secret.isBlank() || code.isBlank()) {
                throw IllegalStateException("Unexpected Quick Connect response from server.")
            }

            // The server id is returned with the state so the later calls send the same device
            // identity.
            serverId to QuickConnectState(secret = secret, code = code, authenticated = authenticated)
        }
    }

    /**
     * Never throws. A blank URL, a network error, a non-2xx status or any body other than the word
     * true all yield false.
     */
    suspend fun isQuickConnectEnabled(rawUrl: String): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            val baseUrl = ServerStore.normalizeBaseUrl(rawUrl, 8096)
            if (baseUrl.isBlank()) return@runCatching false

            val request = okhttp3.Request.Builder()
                .url("$baseUrl/QuickConnect/Enabled")
                .header("Accept", "application/json")
                .get()
                .build()

            // return@use false leaves only the use block. The false then becomes runCatching's
            // value.
            http.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@use false
                val body = response.body?.string()?.trim().orEmpty()
                // The body is trimmed and compared without case, so "True" with a trailing newline
                // still counts.
                body.equals("true", ignoreCase = true)
            }
        }.getOrDefault(false)
    }

    /**
     * Turns an authentication body into a MediaServerConfig. It makes one extra blocking request
     * for the server's display name, so it must run off the main thread, which both sign-in
     * callers ensure.
     */
    private fun parseAuthResponse(
        type: ServerType,
        baseUrl: String,
        configId: String,
        fallbackUsername: String,
        body: String,
    ): MediaServerConfig {
        // A body that is not JSON makes this constructor throw. The exception surfaces through the
        // caller's runCatching as a failed Result.
        val json = JSONObject(body)
        val token = json.optString("AccessToken")
        val user = json.optJSONObject("User")
        val userId = user?.optString("Id").orEmpty()
        val userName = user?.optString("Name")?.takeIf { it.isNotBlank() } ?: fallbackUsername

        // Server's own identifier, as reported in the auth response.
        val serverId = json.optString("ServerId", "")

        // The token and user id are both needed for every authenticated call later, so a response
        // missing either fails the sign-in here.
        if (token.isNullOrBlank() || userId.isNullOrBlank()) {
            error("Invalid auth response from ${type.displayName}")
        }

        // Server's human-friendly name lives on the unauthenticated /System/Info/Public endpoint.
        // Falls back to "<Type> (<username>)" if the lookup fails.
        val displayName = try {
            // This request carries no auth headers. Any failure, including a bad JSON body, drops
            // to the catch and yields null.
            val pubRequest = Request.Builder()
            pubRequest.url("$baseUrl/System/Info/Public")
            pubRequest.header("Accept", "application/json")
            pubRequest.get()
            // A non-2xx status or a blank ServerName both give null, which selects fallbackName
            // below.
            http.newCall(pubRequest.build()).execute().use { pubResp ->
                if (!pubResp.isSuccessful) null
                else {
                    val pubBody = pubResp.body?.string() ?: "{}"
                    val name = JSONObject(pubBody).optString("ServerName")
                    if (name.isBlank()) null else name.trim()
                }
            }
        } catch (e: Throwable) {
            // A lookup failure only costs the friendly name. It never fails the sign-in.
            null
        }

        // Example: a user name of "demo" gives the type's display name followed by " (demo)". A
        // blank user name gives the display name alone.
        val fallbackName = buildString {
            append(type.displayName)
            if (!userName.isNullOrBlank()) {
                append(" (")
                append(userName)
                append(")")
            }
        }
        // The arguments are positional. configId is the local id, while serverId is the id the
        // server reports about itself, so the two can differ.
        return MediaServerConfig(
            configId,
            type,
            displayName ?: fallbackName,
            baseUrl,
            token,
            userId,
            userName,
            serverId,
            true,
        )
    }

    // ─── Requests ───

    internal fun buildRequest(url: String, config: MediaServerConfig, method: String = "GET", body: String? = null): Request {
        // Every request built from a config carries the token three ways: in both auth headers and
        // in X-Emby-Token. The device id is derived from the config id.
        val auth = authHeader(config.accessToken, "Streambox_${config.id}")
        val builder = Request.Builder()
        builder.url(url)
        builder.header("Accept", "application/json")
        builder.header("Authorization", auth)
        builder.header("X-Emby-Authorization", auth)
        builder.header("X-Emby-Token", config.accessToken)
        // Only "POST" and "DELETE" are recognised. Any other method string, including lowercase
        // "post", becomes a GET. A POST without a body sends "{}".
        if (method == "POST") {
            builder.post((body ?: "{}").toRequestBody("application/json; charset=utf-8".toMediaType()))
        } else if (method == "DELETE") {
            builder.delete()
        } else {
            builder.get()
        }
        return builder.build()
    }

    // ─── Watched / Favorite ───

    suspend fun setWatched(config: MediaServerConfig, itemId: String, watched: Boolean): Result<Unit> =
        withContext(Dispatchers.IO) {
            // The result is Unit on any 2xx status. A non-2xx status or a network error becomes a
            // failed Result.
            runCatching {
                val path = "/Users/${config.userId}/PlayedItems/$itemId"
                // The same PlayedItems path is POSTed to mark an item played and DELETEd to unmark
                // it.
                val req = if (watched) {
                    buildRequest("${config.baseUrl}$path", config, method = "POST", body = "{}")
                } else {
                    buildRequest("${config.baseUrl}$path", config, method = "DELETE")
                }
                http.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) error("setWatched failed")
                }
            }
        }

    /**
     * Returns the user's views as library sections. It never throws for HTTP or parse problems.
     * Those give an empty list plus a lastError message, so the caller can tell an empty server
     * from a failed one.
     */
    suspend fun getLibraries(config: MediaServerConfig): List<ServerLibrarySection> =
        withContext(Dispatchers.IO) {
            // A blank token is reported without any network call. The message tells the user to
            // sign in again.
            if (config.accessToken.isBlank()) {
                val why = "${config.name}: saved login token could not be decrypted — open Manage Servers and press Sign in."
                recordError(config.id, why)
                Log.w("JellyfinEmbyClient", why)
                return@withContext emptyList()
            }
            // The CancellationException check below rethrows coroutine cancellation; every other
            // exception is recorded and yields an empty list.
            runCatching {
                val url = "${config.baseUrl}/Users/${config.userId}/Views"
                // return@withContext inside use exits the whole method after use has closed the
                // response. A null body also ends with an empty list.
                val body = http.newCall(buildRequest(url, config)).execute().use { resp ->
                    if (!resp.isSuccessful) {
                        val hint = when (resp.code) {
                            401, 403 -> " (sign in again)"
                            else -> ""
                        }
                        recordError(config.id, "${config.name}: server returned HTTP ${resp.code}$hint")
                        android.util.Log.w("JellyfinEmbyClient",
                            "getLibraries failed for ${config.name}: HTTP ${resp.code}")
                        // 401 and 403 add a sign-in hint to the recorded message; other codes
                        // report only the status.
                        return@withContext emptyList()
                    }
                    // The error is cleared as soon as the server answers with 2xx, before the body
                    // is parsed. A later parse failure records a new message.
                    clearError(config.id)
                    resp.body?.string()
                } ?: return@withContext emptyList()
                // A missing Items array behaves as an empty library list.
                val items = JSONObject(body).optJSONArray("Items") ?: JSONArray()
                val out = mutableListOf<ServerLibrarySection>()
                for (idx in 0 until items.length()) {
                    val item = items.optJSONObject(idx) ?: continue
                    val id = item.optString("Id")
                    val name = item.optString("Name")
                    // Lowercased with Locale.US so the matching below is independent of the device
                    // locale.
                    val collectionType = item.optString("CollectionType").lowercase(Locale.US)
                    if (id.isBlank() || name.isBlank()) continue
                    // Untyped ("") and "mixed" views each become two sections, with "|movie" and
                    // "|series" added to the id. For example, view "a1" named "Home" yields
                    // "a1|movie" "Home (Movies)" and "a1|series" "Home (Series)". Any other
                    // collection type is not listed.
                    when (collectionType) {
                        "movies" -> out.add(
                            ServerLibrarySection(id = id, name = name, type = "movie")
                        )
                        "tvshows" -> out.add(
                            ServerLibrarySection(id = id, name = name, type = "series")
                        )
                        "" -> {
                            // Untyped and mixed views are offered as both a movie and a series section.
                            out.add(ServerLibrarySection("$id|movie", "$name (Movies)", "movie"))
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
                // The message names the exception class and its text, falling back to "connection
                // failed" when the exception carries no message.
                val why = "${config.name}: ${error::class.java.simpleName} (${error.message ?: "connection failed"})"
                recordError(config.id, why)
                android.util.Log.w("JellyfinEmbyClient", "getLibraries error for ${config.name}", error)
                emptyList()
            }
        }

    /**
     * Loads one page of a library section as previews. skip and limit map to StartIndex and Limit.
     * onTotalCount is called only when the server reports TotalRecordCount. Failures follow
     * getLibraries: an empty list plus a lastError message, while cancellation is rethrown.
     */
    suspend fun getLibraryItems(
        config: MediaServerConfig,
        sectionId: String,
        type: String,
        skip: Int,
        limit: Int,
        onTotalCount: ((Int) -> Unit)? = null,
    ): List<MetaPreview> = withContext(Dispatchers.IO) {
        // A saved token that could not be decrypted comes back blank — report it instead of firing
        // requests that can only be rejected.
        if (config.accessToken.isBlank()) {
            val message = "${config.name}: saved login token could not be decrypted — open Manage Servers and press Sign in."
            recordError(config.id, message)
            Log.w("JellyfinEmbyClient", message)
            return@withContext emptyList()
        }
        try {
            // Removes the "|movie" or "|series" suffix added by getLibraries. For example,
            // "a1|series" queries parent "a1".
            val libraryId = sectionId.substringBefore('|')
            // Only "series" selects Series items; every other type string queries Movie items.
            val includeType = if (type == "series") "Series" else "Movie"
            val url = buildString {
                append(config.baseUrl)
                append("/Users/")
                append(config.userId)
                append("/Items")
                append("?ParentId=").append(URLEncoder.encode(libraryId, "UTF-8"))
                append("&IncludeItemTypes=").append(includeType)
                append("&Recursive=true")
                // Newest additions come first, with the sort name breaking ties. Paging with skip
                // depends on this order staying stable between calls.
                append("&SortBy=DateCreated,SortName&SortOrder=Descending")
                // Example: skip 40, limit 20 requests items 40 to 59 of the sorted result.
                append("&StartIndex=").append(skip)
                append("&Limit=").append(limit)
                append("&Fields=Overview,Genres,CommunityRating,OfficialRating,ProductionYear,PremiereDate,")
                append("RunTimeTicks,ImageTags,BackdropImageTags,People,UserData")
            }
            // As in getLibraries, return@withContext leaves the method after the response is
            // closed.
            val body = http.newCall(buildRequest(url, config)).execute().use { response ->
                if (!response.isSuccessful) {
                    // 401/403 here means the token was rejected.
                    val hint = if (response.code == 401 || response.code == 403) " (sign in again)" else ""
                    val message = "${config.name}: server returned HTTP ${response.code}$hint"
                    recordError(config.id, message)
                    Log.w("JellyfinEmbyClient", "getLibraryItems failed for ${config.name} ($sectionId): HTTP ${response.code}")
                    return@withContext emptyList()
                }
                // Cleared on any 2xx status, before parsing, so a parse failure caught below
                // records a fresh message.
                clearError(config.id)
                response.body?.string()
            } ?: return@withContext emptyList()
            val json = JSONObject(body)
            // A missing count reads as -1, which suppresses the callback instead of reporting a
            // total of zero.
            val total = json.optInt("TotalRecordCount", -1)
            if (total >= 0) onTotalCount?.invoke(total)
            val items = json.optJSONArray("Items") ?: JSONArray()
            val out = ArrayList<MetaPreview>(items.length())
            for (i in 0 until items.length()) {
                val item = items.optJSONObject(i) ?: continue
                // Rows without an Id make parseMetaPreview return null and are left out of the
                // result.
                parseMetaPreview(config, item, type)?.let { out += it }
            }
            // Rows that came back but could not be parsed are logged apart from a genuinely empty library.
            if (items.length() > 0 && out.isEmpty()) {
                Log.w("JellyfinEmbyClient", "getLibraryItems parsed 0/${items.length()} items for ${config.name} ($sectionId, type=$type)")
            } else if (items.length() == 0) {
                Log.i("JellyfinEmbyClient", "getLibraryItems returned 0 items for ${config.name} ($sectionId, type=$type, total=$total)")
            }
            out
        } catch (e: Throwable) {
            // Cancellation must propagate through the coroutine, so it is rethrown instead of
            // being recorded as a server error.
            if (e is CancellationException) throw e
            recordError(config.id, "${config.name}: ${e.javaClass.simpleName} (${e.message ?: "connection failed"})")
            Log.w("JellyfinEmbyClient", "getLibraryItems error for ${config.name} ($sectionId)", e)
            emptyList()
        }
    }

    /**
     * Blocking helper, called from getMetaDetail inside its IO context. Any failure yields an
     * empty list and leaves the episode-state cache untouched. Because runCatching is inline, the
     * return on a non-2xx status leaves this function directly.
     */
    private fun fetchSeriesEpisodes(config: MediaServerConfig, seriesId: String): List<MetaVideo> {
        return runCatching {
            val seriesIdEnc = URLEncoder.encode(seriesId, "UTF-8")
            val userIdEnc = URLEncoder.encode(config.userId, "UTF-8")
            // UserId is sent so each episode's UserData (played flag and position) comes back for
            // the signed-in user.
            val url = "${config.baseUrl}/Shows/$seriesIdEnc/Episodes?UserId=$userIdEnc&Fields=Overview,PremiereDate,RunTimeTicks,ImageTags,UserData,ParentIndexNumber,IndexNumber"
            val req = buildRequest(url, config)
            // A non-2xx status or a missing body ends the function with an empty list.
            val body = http.newCall(req).execute().use { resp ->
                if (resp.isSuccessful) resp.body?.string() else null
            } ?: return emptyList()
            val json = JSONObject(body)
            val rawArr = json.optJSONArray("Items") ?: JSONArray()
            val out = ArrayList<MetaVideo>(rawArr.length())
            val pendingStates = ArrayList<Pair<String, ServerUserItemData>>()
            for (i in 0 until rawArr.length()) {
                val ep = rawArr.optJSONObject(i) ?: continue
                val itemId = ep.optString("Id").takeIf { it.isNotBlank() } ?: continue
                // A missing season number counts as season 1.
                val season = ep.optInt("ParentIndexNumber", 1)
                // A missing episode number falls back to the item's 1-based position in the
                // response. For example, the third entry without IndexNumber becomes episode 3.
                val episode = ep.optInt("IndexNumber", i + 1)
                val title = ep.optString("Name").ifBlank { "Episode $episode" }
                val overview = ep.optString("Overview").takeIf { it.isNotBlank() }
                val aired = ep.optString("PremiereDate").takeIf { it.isNotBlank() }
                val runtimeTicks = ep.optLong("RunTimeTicks", 0L)
                // 600,000,000 ticks (100 ns each) per minute
                val runtime = if (runtimeTicks > 0) "${maxOf(1L, runtimeTicks / 600_000_000L)}m" else null
                val poster = "${config.baseUrl}/Items/$itemId/Images/Primary?maxWidth=600&quality=85&api_key=${config.accessToken}"
                // This encoded id is both the MetaVideo id and the key paired with the user-data
                // entry.
                val encodedId = ServerIdCodec.encodeEpisodeId(config.id, seriesId, season, episode, itemId)
                val userDataObj = ep.optJSONObject("UserData")
                if (userDataObj != null) {
                    val played = userDataObj.optBoolean("Played", false)
                    val posTicks = userDataObj.optLong("PlaybackPositionTicks", 0L)
                    // Only episodes that are played or have a saved position get an entry.
                    // Untouched episodes carry no state.
                    if (played || posTicks > 0) {
                        // Ticks to milliseconds at 10,000 ticks per ms. For example,
                        // 12,000,000,000 ticks is 1,200,000 ms.
                        val posMs = posTicks / 10_000L
                        // Keeps the total above zero and past the position. For example, with no
                        // runtime and an unplayed position of 1,200,000 ms, the total becomes
                        // 1,201,000. A played episode with no runtime gets a total of 1.
                        val totalMs = (runtimeTicks / 10_000L).coerceAtLeast(if (played) 1L else posMs + 1000L)
                        val lpd = userDataObj.optString("LastPlayedDate", "")
                        // A missing or unparsable LastPlayedDate becomes 0 rather than the current
                        // time.
                        val watched = parseIsoDateMs(lpd, 0L)
                        pendingStates += encodedId to ServerUserItemData(itemId, posMs, totalMs, played, watched)
                    }
                }
                out.add(
                    MetaVideo(
                        id = encodedId,
                        title = title,
                        season = season,
                        episode = episode,
                        released = aired,
                        overview = overview,
                        thumbnail = poster,
                        runtime = runtime,
                    )
                )
            }
            // The key is "configId|seriesId". The list replaces any earlier one for the same
            // series, even when it is empty.
            putCachedEpisodeStates("${config.id}|$seriesId", pendingStates)
            out
        }.getOrDefault(emptyList())
    }

    /**
     * Loads full detail for one item. Any non-2xx status, missing body or exception returns null.
     * Episodes are fetched synchronously afterwards only when the item is a series and
     * includeEpisodes is true.
     */
    suspend fun getMetaDetail(
        config: MediaServerConfig,
        rawItemId: String,
        fallbackType: String,
        includeEpisodes: Boolean,
    ): MetaDetail? = withContext(Dispatchers.IO) {
        try {
            val url = buildString {
                append(config.baseUrl)
                append("/Users/")
                append(config.userId)
                append("/Items/")
                append(URLEncoder.encode(rawItemId, "UTF-8"))
            }
            // return@withContext exits with null after use has closed the response.
            val body = http.newCall(buildRequest(url, config)).execute().use { response ->
                if (!response.isSuccessful) return@withContext null
                response.body?.string()
            } ?: return@withContext null
            val json = JSONObject(body)
            // A "Series" item or a series catalog row is treated as a show; everything else as a movie.
            val isSeries = json.optString("Type").equals("Series", ignoreCase = true) || fallbackType == "series"
            val type = if (isSeries) "series" else "movie"
            // The raw id is encoded together with the config id, so later calls can tell which
            // server the item belongs to.
            val id = ServerIdCodec.encodeItemId(config.id, rawItemId)
            val name = json.optString("Name").ifBlank { "Untitled" }
            val description = json.optString("Overview").takeIf { it.isNotBlank() }
            // NaN marks a missing rating. Zero or negative values are dropped, and the rest use
            // one decimal, so 7.46 becomes "7.5".
            val rating = json.optDouble("CommunityRating", Double.NaN)
                .takeIf { !it.isNaN() && it > 0.0 }
                ?.let { String.format(Locale.US, "%.1f", it) }
            val releaseInfo = parseYearOrRange(json, isSeries)
            // Minutes rounded down and at least 1. For example, 81,000,000,000 ticks gives "135
            // min".
            val runtime = json.optLong("RunTimeTicks", 0L).takeIf { it > 0L }
                ?.let { (it / 600_000_000L).coerceAtLeast(1L).toString() + " min" }
            val providerIds = json.optJSONObject("ProviderIds")
            // ProviderIds key casing varies, so the first non-blank casing wins.
            val imdbId = (providerIds?.optString("Imdb")?.takeIf { it.isNotBlank() }
                ?: providerIds?.optString("imdb")?.takeIf { it.isNotBlank() }
                ?: providerIds?.optString("IMDB")?.takeIf { it.isNotBlank() })
                ?.trim()
                ?.takeIf { it.startsWith("tt", ignoreCase = true) }
            // The TMDB id must parse as a positive integer. Otherwise it is null, just as an IMDB
            // id not starting with "tt" is dropped above.
            val tmdbId = (providerIds?.optString("Tmdb")?.takeIf { it.isNotBlank() }
                ?: providerIds?.optString("tmdb")?.takeIf { it.isNotBlank() }
                ?: providerIds?.optString("TMDB")?.takeIf { it.isNotBlank() })
                ?.trim()
                ?.toIntOrNull()
                ?.takeIf { it > 0 }
            val genres = mutableListOf<String>()
            json.optJSONArray("Genres")?.let { arr ->
                for (i in 0 until arr.length()) {
                    val g = arr.optString(i)
                    if (!g.isNullOrBlank()) genres += g
                }
            }
            val cast = mutableListOf<String>()
            val directors = mutableListOf<String>()
            val extraPeople = mutableListOf<AppExtraPerson>()
            json.optJSONArray("People")?.let { arr ->
                for (i in 0 until arr.length()) {
                    val person = arr.optJSONObject(i) ?: continue
                    val personName = person.optString("Name").takeIf { it.isNotBlank() } ?: continue
                    val personType = person.optString("Type")
                    val personRole = person.optString("Role").takeIf { it.isNotBlank() }
                    // Headshot URL authenticated through the api_key query parameter.
                    val personImage = person.optString("Id").takeIf { it.isNotBlank() }?.let { pid ->
                        if (person.optString("PrimaryImageTag").isNotBlank()) {
                            "${config.baseUrl}/Items/$pid/Images/Primary?maxHeight=300&quality=85&api_key=${config.accessToken}"
                        } else null
                    }
                    when {
                        // At most 5 directors are kept. Any later director is skipped.
                        personType.equals("Director", ignoreCase = true) ->
                            if (directors.size < 5) directors += personName
                        // A blank type counts as an actor. At most 15 actors are kept, and the
                        // names and extra entries grow together. People of any other type are
                        // skipped.
                        personType.equals("Actor", ignoreCase = true) || personType.isBlank() -> {
                            if (cast.size < 15) {
                                cast += personName
                                extraPeople += AppExtraPerson(personName, personRole, personImage)
                            }
                        }
                    }
                }
            }
            // Poster doubles as the background when there is no backdrop.
            val poster = buildPosterUrl(config, rawItemId, json)
            val backdrop = buildBackdropUrl(config, rawItemId, json) ?: poster
            val logo = buildLogoUrl(config, rawItemId, json)
            // Fetched after all other fields are parsed. If the episode request fails, the detail
            // is still returned with no videos.
            val episodes = if (isSeries && includeEpisodes) fetchSeriesEpisodes(config, rawItemId) else emptyList()
            MetaDetail(
                id = id,
                type = type,
                name = name,
                poster = poster,
                background = backdrop,
                logo = logo,
                description = description,
                releaseInfo = releaseInfo,
                imdbRating = rating,
                genres = genres,
                runtime = runtime,
                cast = cast,
                director = directors,
                videos = episodes,
                // Structured cast with headshots; null when no actors were collected.
                appExtras = if (extraPeople.isEmpty()) null else AppExtras(cast = extraPeople),
                tmdbId = tmdbId,
                imdbId = imdbId,
            )
        } catch (_: Throwable) {
            // Every exception, including a JSON parse error or coroutine cancellation, is turned
            // into null here.
            null
        }
    }

    /**
     * Fetch the playable source paths for a Jellyfin/Emby movie or episode once the user
     * picks it. We call /Users/{uid}/Items/{id}/PlaybackInfo and build one static /stream
     * URL (with the MediaSourceId and api_key query args) per MediaSource entry.
     *
     * Falls back to a single static stream URL when no MediaSource is listed, and returns
     * an empty list when the request or the parsing fails.
     */
    suspend fun getStreamsForItem(rawItemId: String, config: MediaServerConfig): List<AddonStream> = withContext(Dispatchers.IO) {
        // Any exception, including a bad PlaybackInfo body, discards all streams built so far and
        // yields an empty list.
        runCatching {
            val userEnc = URLEncoder.encode(config.userId, "UTF-8")
            val itemEnc = URLEncoder.encode(rawItemId, "UTF-8")

            // Ask PlaybackInfo for the actual MediaSource IDs / containers rather than guessing.
            val request = buildRequest(
                url = "${config.baseUrl}/Users/${config.userId}/Items/$itemEnc/PlaybackInfo?UserId=$userEnc",
                config = config,
                method = "POST",
                body = "{}"
            )
            // A non-2xx status gives a null body, which skips straight to the single fallback
            // stream below.
            val resp = http.newCall(request).execute().use { r ->
                if (r.isSuccessful) r.body?.string() else null
            }
            val streams = mutableListOf<AddonStream>()
            // The token is URL-encoded once and reused in every stream URL for this item.
            val apiKeyQs = "api_key=${URLEncoder.encode(config.accessToken, "UTF-8")}"

            if (resp != null && resp.isNotBlank()) {
                val mediaSources = JSONObject(resp).optJSONArray("MediaSources")
                if (mediaSources != null && mediaSources.length() > 0) {
                    for (i in 0 until mediaSources.length()) {
                        val src = mediaSources.optJSONObject(i) ?: continue
                        // A source without an Id falls back to the item id as its MediaSourceId.
                        val sourceId = src.optString("Id").ifBlank { rawItemId }
                        // Defaults to "mkv" when absent and is uppercased for the label, so "mp4"
                        // shows as "MP4".
                        val container = src.optString("Container", "mkv").uppercase(Locale.US)
                        val bitrate = src.optLong("Bitrate", 0L)
                        // Bits per second to megabits with one decimal. For example, 8,500,000
                        // gives "8.5 Mbps". A zero or missing bitrate gives no label part.
                        val bitrateLabel = if (bitrate > 0) {
                            val mbps = bitrate / 1_000_000.0
                            String.format(Locale.US, "%.1f Mbps", mbps)
                        } else ""

                        // Pull quality info from the first video stream so the label shows resolution and codec
                        var videoCodec = ""
                        // Both values stay empty when the source has no video stream, and the
                        // blank parts are filtered out of the label.
                        var resolution = ""
                        val mediaStreams = src.optJSONArray("MediaStreams")
                        if (mediaStreams != null) {
                            for (s in 0 until mediaStreams.length()) {
                                val ms = mediaStreams.optJSONObject(s) ?: continue
                                if (ms.optString("Type").equals("Video", ignoreCase = true)) {
                                    videoCodec = ms.optString("Codec").uppercase(Locale.US)
                                    val height = ms.optInt("Height", 0)
                                    val width  = ms.optInt("Width",  0)
                                    // Either dimension can qualify, so letterboxed video still
                                    // gets its class. For example, 1920x800 reaches 1080p by
                                    // width, and 1280x536 reaches 720p. Smaller heights show as
                                    // raw values such as "480p".
                                    resolution = when {
                                        height >= 2100 || width >= 3800 -> "4K"
                                        height >= 1000 || width >= 1900 -> "1080p"
                                        height >= 700  || width >= 1200 -> "720p"
                                        height > 0 -> "${height}p"
                                        else -> ""
                                    }
                                    // Only the first video stream of a source is described.
                                    break
                                }
                            }
                        }

                        // static=true asks the server for the source file unchanged. MediaSourceId
                        // picks this source when the item has several versions.
                        val streamUrl = "${config.baseUrl}/Videos/$rawItemId/stream" +
                            "?static=true&MediaSourceId=$sourceId&$apiKeyQs"
                        // Empty parts are dropped before joining. For example, the label reads
                        // "Direct Play · 1080p · H264 · MKV · 8.5 Mbps".
                        val qualityParts = listOf(resolution, videoCodec, container, bitrateLabel)
                            .filter { it.isNotBlank() }
                        val labelText = if (qualityParts.isNotEmpty())
                            "Direct Play · ${qualityParts.joinToString(" · ")}"
                        else
                            "Direct Play ($container)"

                        streams.add(AddonStream(
                            addonName = config.name,
                            title     = labelText,
                            url       = streamUrl,
                            name = config.name,
                            addonId  = "server_${config.id}"
                        ))
                    }
                }
            }

            // Fallback: no MediaSource listed — build a single stream URL using the item ID
            // directly. This keeps the item card visible with a playable (if unspecific) source.
            if (streams.isEmpty()) {
                // Without a MediaSourceId the server picks the source for the item.
                val streamUrl = "${config.baseUrl}/Videos/$rawItemId/stream" +
                    "?static=true&$apiKeyQs"
                streams.add(AddonStream(
                    addonName = config.name,
                    title     = "Direct Play",
                    url       = streamUrl,
                    name = config.name,
                    addonId  = "server_${config.id}"
                ))
            }

            streams
        }.getOrDefault(emptyList())
    }

    /**
     * Sends one progress or stopped event for an item. Reaching 90 % of a known duration also
     * marks the item watched through setWatched.
     */
    suspend fun reportProgress(
        rawItemId: String,
        positionMs: Long,
        durationMs: Long,
        isStopped: Boolean,
        isPaused: Boolean,
        config: MediaServerConfig
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            // Jellyfin uses .NET ticks where 1 tick = 100ns, so 1ms = 10 000 ticks
            val positionTicks = positionMs.coerceAtLeast(0L) * 10_000L

            // Position is in ticks. A negative position is clamped to 0 first, so 90,000 ms
            // becomes 900,000,000 ticks.
            val payload = JSONObject().apply {
                put("ItemId", rawItemId)
                put("PositionTicks", positionTicks)
                put("IsPaused", isPaused)
                put("CanSeek", true)
            }

            // A stopped event goes to a separate endpoint from periodic progress updates. The same
            // payload is sent to both.
            val path = if (isStopped) "/Sessions/Playing/Stopped" else "/Sessions/Playing/Progress"
            val url = "${config.baseUrl}$path"
            // The response is closed without checking its status. Only network or request-building
            // errors fail the Result.
            http.newCall(
                buildRequest(url, config, method = "POST", body = payload.toString())
            ).execute().close()

            // Auto-mark watched when at least 90 % of duration has been played
            if (durationMs > 0 && positionMs.toDouble() / durationMs >= 0.90) {
                // Example: 5,400,000 ms of a 6,000,000 ms item is exactly 0.90, so the item is
                // marked played. A zero or negative duration never triggers this.
                setWatched(config, rawItemId, true)
            }
        }
    }

    // ─── Helpers ───

    private fun buildBackdropUrl(config: MediaServerConfig, itemId: String, item: JSONObject): String? {
        // A non-empty BackdropImageTags array means at least one backdrop exists, and only the
        // first (index 0) is used, up to 1280 px wide.
        val tags = item.optJSONArray("BackdropImageTags")
        if (tags != null && tags.length() > 0) {
            return "${config.baseUrl}/Items/$itemId/Images/Backdrop/0?maxWidth=1280&quality=80&api_key=${config.accessToken}"
        }
        return null
    }

    /**
     * The logo URL is built only when ImageTags has a Logo key. A missing ImageTags object means
     * no logo.
     */
    private fun buildLogoUrl(config: MediaServerConfig, itemId: String, item: JSONObject): String? {
        val tags = item.optJSONObject("ImageTags")
        if (tags != null && tags.has("Logo")) {
            return "${config.baseUrl}/Items/$itemId/Images/Logo?maxWidth=600&quality=85&api_key=${config.accessToken}"
        }
        return null
    }

    /** Without any ImageTags the primary image is still assumed to exist. */
    private fun buildPosterUrl(config: MediaServerConfig, itemId: String, item: JSONObject): String? {
        // Null only when ImageTags is present and lacks Primary.
        val tags = item.optJSONObject("ImageTags")
        if (tags != null && !tags.has("Primary")) return null
        return "${config.baseUrl}/Items/$itemId/Images/Primary?maxHeight=600&quality=85&api_key=${config.accessToken}"
    }

    /**
     * Converts one list row into a preview. It returns null only when the row has no Id, and every
     * other field falls back to a default or null.
     */
    internal fun parseMetaPreview(config: MediaServerConfig, item: JSONObject, type: String): MetaPreview? {
        val itemId = item.optString("Id").takeIf { it.isNotBlank() } ?: return null
        val rawName = item.optString("Name")
        val name = if (rawName.isBlank()) "Untitled" else rawName
        val encodedId = ServerIdCodec.encodeItemId(config.id, itemId)
        // Either the requested catalog type or the row's own Type makes the item count as a
        // series, which changes the release info to a year range.
        val isSeries = type.equals("series", ignoreCase = true) ||
            item.optString("Type").equals("Series", ignoreCase = true)
        val communityRating = item.optDouble("CommunityRating", Double.NaN)
        // Same rule as in getMetaDetail: missing or non-positive ratings give null, and others get
        // one decimal with Locale.US.
        val rating = if (!communityRating.isNaN() && communityRating > 0.0) "%.1f".format(Locale.US, communityRating) else null
        val releaseInfo = parseYearOrRange(item, isSeries)
        val runtimeTicks = item.optLong("RunTimeTicks", 0L)
        // 600,000,000 ticks (100 ns each) per minute
        val runtime = if (runtimeTicks > 0) "${maxOf(1L, runtimeTicks / 600_000_000L)} min" else null
        val genres = ArrayList<String>()
        val genreArr = item.optJSONArray("Genres")
        if (genreArr != null) {
            for (i in 0 until genreArr.length()) {
                val genre = genreArr.optString(i)?.takeIf { it.isNotBlank() } ?: continue
                genres.add(genre)
            }
        }
        // Applies the same caps as getMetaDetail: 5 directors and 15 actors.
        val (cast, directors, people) = parsePeople(config, item.optJSONArray("People"))
        val poster = buildPosterUrl(config, itemId, item)
        val background = buildBackdropUrl(config, itemId, item)
        val logo = buildLogoUrl(config, itemId, item)
        val description = item.optString("Overview").takeIf { it.isNotBlank() }
        // Empty lists become null for cast and directors, and for the structured extras below, so
        // consumers see them as absent.
        val castOrNull = if (cast.isNotEmpty()) cast else null
        val directorsOrNull = if (directors.isNotEmpty()) directors else null
        val extras = if (people.isNotEmpty()) AppExtras(people) else null
        return MetaPreview(
            encodedId,
            type,
            name,
            poster,
            background,
            logo,
            description,
            releaseInfo,
            imdbRating = rating,
            genres = genres,
            cast = castOrNull,
            director = directorsOrNull,
            runtime = runtime,
            appExtras = extras,
        )
    }

    /** Splits the People array into (actor names, director names, actors with role and photo). */
    private fun parsePeople(
        config: MediaServerConfig,
        peopleArr: JSONArray?,
    ): Triple<List<String>, List<String>, List<AppExtraPerson>> {
        val cast = ArrayList<String>()
        val directors = ArrayList<String>()
        val people = ArrayList<AppExtraPerson>()
        // A null People array yields three empty lists.
        if (peopleArr != null) {
            for (i in 0 until peopleArr.length()) {
                val person = peopleArr.optJSONObject(i) ?: continue
                val name = person.optString("Name").takeIf { it.isNotBlank() } ?: continue
                val kind = person.optString("Type")
                val role = person.optString("Role").takeIf { it.isNotBlank() }
                val personId = person.optString("Id")
                var photo: String? = null
                if (personId.isNotBlank()) {
                    val imageTag = person.optString("PrimaryImageTag")
                    if (imageTag.isNotBlank()) {
                        photo = "${config.baseUrl}/Items/$personId/Images/Primary?maxHeight=300&quality=85&api_key=${config.accessToken}"
                    }
                }
                // Directors keep only their name. Their role and photo are not used.
                if (kind.equals("Director", ignoreCase = true)) {
                    if (directors.size < 5) directors.add(name)
                } else {
                    // Entries without a type count as actors; other roles are skipped.
                    if (!kind.equals("Actor", ignoreCase = true) && kind.isNotBlank()) continue
                    // Once 15 actors are collected, later ones are skipped. Names and extra
                    // entries stay index-aligned.
                    if (cast.size < 15) {
                        cast.add(name)
                        people.add(AppExtraPerson(name, role, photo))
                    }
                }
            }
        }
        return Triple(cast, directors, people)
    }

    /** Year for movies; for series a range such as "2010–2015", or "2010–" while still running. */
    private fun parseYearOrRange(item: JSONObject, isSeries: Boolean): String? {
        // ProductionYear wins when positive. Otherwise the first four characters of PremiereDate
        // are tried. With neither, the result is null.
        val year = item.optInt("ProductionYear", 0).takeIf { it > 0 }
            ?: item.optString("PremiereDate").takeIf { it.length >= 4 }?.substring(0, 4)?.toIntOrNull()
            ?: return null
        if (!isSeries) return year.toString()
        // The end year comes from the first four characters of EndDate. An unparsable value is
        // treated as absent.
        val endYear = item.optString("EndDate").takeIf { it.length >= 4 }?.substring(0, 4)?.toIntOrNull()
        val status = item.optString("Status")
        // The end year must be later than the start. An end year earlier than the start falls
        // through to the rules below.
        if (endYear != null && endYear > year) return "$year\u2013$endYear"
        // Example: start and end in the same year with Status "Ended" shows that single year.
        if (endYear != null && endYear == year && status.equals("Ended", ignoreCase = true)) return year.toString()
        // A running show with no later end year shows an open range. Any other combination shows
        // the start year alone.
        if (status.equals("Continuing", ignoreCase = true)) return "$year\u2013"
        return year.toString()
    }

    /**
     * Parses a UTC timestamp to epoch milliseconds. A blank or unparsable input returns fallback,
     * which is the current time unless the caller passes one.
     */
    internal fun parseIsoDateMs(s: String, fallback: Long = System.currentTimeMillis()): Long {
        if (s.isBlank()) return fallback
        return try {
            // The pattern has no fraction field, so fractional seconds before Z are removed first.
            // For example, "T10:15:30.1234567Z" becomes "T10:15:30Z". Timestamps with a numeric
            // offset instead of Z fail to parse and return fallback.
            val cleaned = s.replace(Regex("""\.\d+Z$"""), "Z")
            // A new formatter is made on each call because SimpleDateFormat is not thread-safe and
            // this runs on IO threads.
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }.parse(cleaned)?.time ?: fallback
        } catch (e: Throwable) {
            fallback
        }
    }

    /**
     * State shared by every client instance: one HTTP client and the episode-state cache.
     */
    companion object {
        /**
         * Built on first use and shared, so every call shares one connection pool. It waits 12 s
         * to connect and 20 s per read, and follows redirects, including between http and https.
         */
        val http: OkHttpClient by lazy {
            OkHttpClient.Builder()
                .connectTimeout(12, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .followRedirects(true)
                .followSslRedirects(true)
                .build()
        }

        /** Episode watch states collected while listing episodes, keyed by "configId|seriesId"; keeps the 16 most recently used. */
        private val cachedEpisodeStates = object : LinkedHashMap<String, List<Pair<String, ServerUserItemData>>>(16, 0.75f, true) {
            // The third constructor argument (true) makes the map access-ordered, so each put or
            // get refreshes an entry. Once a 17th key is added, the least recently used entry is
            // evicted.
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, List<Pair<String, ServerUserItemData>>>): Boolean {
                return size > 16
            }
        }

        /**
         * Synchronized on the companion because LinkedHashMap is not thread-safe and episode
         * fetches can run concurrently on IO threads.
         */
        @Synchronized
        private fun putCachedEpisodeStates(key: String, list: List<Pair<String, ServerUserItemData>>) {
            cachedEpisodeStates[key] = list
        }

        /**
         * Removes as it reads, so each stored list is handed out once. A second call for the same
         * key returns null until the series is fetched again.
         */
        @Synchronized
        internal fun takeCachedEpisodeStates(key: String): List<Pair<String, ServerUserItemData>>? =
            cachedEpisodeStates.remove(key)
    }
}
