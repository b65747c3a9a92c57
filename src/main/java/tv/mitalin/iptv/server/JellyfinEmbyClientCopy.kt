/*
 * Talks to Jellyfin and Emby servers over HTTP. It signs in either by user name and password or
 * through a three-step Quick Connect flow: initiate, then poll checkQuickConnect until it reports
 * authenticated, then exchange the same secret and configId in authenticateWithQuickConnect. It
 * also lists libraries and items, loads item details and stream URLs, searches, builds the resume
 * and next-up row, and reports playback position. Every call runs on Dispatchers.IO. Sign-in and
 * progress calls return a Result, while listing calls catch any Throwable, record its message per
 * config id, return an empty list or null, and clear the recorded error on success. All instances
 * share one lazily created http object in the companion.
 */
package tv.mitalin.iptv.server

import C.e_2
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.LinkedHashMap
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import t1.C_2
import t1.E_2
import tv.mitalin.iptv.addon.AppExtraPerson
import tv.mitalin.iptv.addon.AppExtras
import tv.mitalin.iptv.addon.MetaPreview
import tv.mitalin.iptv.addon.MetaVideo

/**
 * REST client for Jellyfin and Emby servers.
 */
class JellyfinEmbyClient {

    // ─── Auth ───

    /** Value for the MediaBrowser authorization headers; the token part is only added when present. */
    private fun authHeader(token: String? = null, deviceId: String = "StreamboxTV"): String {
        // DeviceId is the only field that varies before the token. Sign-in passes "Streambox_"
        // plus the config id, so one configuration keeps the same device id across login, polling
        // and exchange.
        val base = "MediaBrowser Client=\"Streambox Player\", Device=\"Android TV\", DeviceId=\"$deviceId\", Version=\"1.0.0\""
        // A null or blank token leaves the base unchanged. For example, token "abc" appends ",
        // Token=\"abc\"" after the Version field.
        return if (!token.isNullOrBlank()) "$base, Token=\"$token\"" else base
    }

    /**
     * Authenticate by user name and password.
     */
    suspend fun authenticateByName(
        type: ServerType,
        baseUrl: String,
        username: String,
        password: String,
        /** Config id to keep; a new one is generated when null. */
        configId: String? = null,
    ): Result<MediaServerConfig> = withContext(Dispatchers.IO) {
        // Any exception, including the error() below, becomes a failed Result instead of reaching
        // the caller.
        runCatching {
            val cleanBase = baseUrl.trimEnd('/')
            // Passing an existing configId keeps its device id stable when that configuration
            // signs in again; only a new login gets a random UUID.
            val id = configId ?: UUID.randomUUID().toString()
            val auth = authHeader(deviceId = "Streambox_$id")
            val payload = JSONObject().apply {
                put("Username", username)
                put("Pw", password)
            }
            val builder = e_2()
            builder.k("$cleanBase/Users/AuthenticateByName")
            builder.f("Accept", "application/json")
            // The same value is sent under both Authorization and X-Emby-Authorization.
            builder.f("Authorization", auth)
            builder.f("X-Emby-Authorization", auth)
            builder.h(t1.b_2.c(payload.toString(), t1.d_2.g("application/json; charset=utf-8")))
            // The body is read only when resp.e() holds. Otherwise null falls through to the elvis
            // and becomes the "Authentication failed" error.
            val body = http.b(builder.b()).f().use { resp ->
                if (resp.e()) resp.k_2?.v() else null
            } ?: error("Authentication failed")
            // The typed username is passed on here, whereas the Quick Connect exchange passes an
            // empty string.
            parseAuthResponse(type, cleanBase, id, username, body)
        }
    }

    /**
     * Quick Connect: step 1 — initiate. Returns a (secret, code) pair the user types on
     * another logged-in client.
     */
    suspend fun initiateQuickConnect(baseUrl: String, configId: String? = null): Result<QuickConnectState> =
        withContext(Dispatchers.IO) {
            runCatching {
                val base = baseUrl.trimEnd('/')
                // Without a configId the default "StreamboxTV" device id is used, which differs
                // from the "Streambox_" id that the later Quick Connect steps send.
                val auth = if (configId != null) authHeader(deviceId = "Streambox_$configId") else authHeader()
                val builder = e_2()
                builder.k("$base/QuickConnect/Initiate")
                builder.f("Accept", "application/json")
                builder.f("Authorization", auth)
                builder.f("X-Emby-Authorization", auth)
                // The request body is an empty JSON object; the secret and code come back in the
                // response.
                builder.h(t1.b_2.c("{}", t1.d_2.g("application/json; charset=utf-8")))
                val body = http.b(builder.b()).f().use { resp ->
                    if (resp.e()) resp.k_2?.v() else null
                } ?: error("Quick Connect initiate failed")
                val obj = JSONObject(body)
                // Missing fields become empty strings and false through the optString and
                // optBoolean defaults.
                QuickConnectState(
                    secret = obj.optString("Secret"),
                    code = obj.optString("Code"),
                    authenticated = obj.optBoolean("Authenticated", false),
                )
            }
        }

    /**
     * Quick Connect: step 2 — poll until the user has approved on another client.
     */
    suspend fun checkQuickConnect(baseUrl: String, secret: String, configId: String): Result<QuickConnectState> =
        withContext(Dispatchers.IO) {
            runCatching {
                val base = baseUrl.trimEnd('/')
                val auth = authHeader(deviceId = "Streambox_$configId")
                // The secret travels in the query string, so it is URL-encoded first.
                val secretEnc = URLEncoder.encode(secret, "UTF-8")
                val builder = e_2()
                builder.k("$base/QuickConnect/Connect?Secret=$secretEnc")
                builder.f("Accept", "application/json")
                builder.f("Authorization", auth)
                builder.f("X-Emby-Authorization", auth)
                builder.e()
                // Both failure branches return a state with a blank secret and code and
                // authenticated false, not an error. A poller therefore sees "not approved yet",
                // and only an exception yields a failed Result.
                http.b(builder.b()).f().use { resp ->
                    // An unsuccessful status means the secret is unknown or expired.
                    if (!resp.e()) return@use QuickConnectState("", "", false)
                    val body = resp.k_2?.v() ?: return@use QuickConnectState("", "", false)
                    val obj = JSONObject(body)
                    QuickConnectState(
                        secret = obj.optString("Secret"),
                        code = obj.optString("Code"),
                        authenticated = obj.optBoolean("Authenticated", false),
                    )
                }
            }
        }

    /**
     * Quick Connect: step 3 — exchange the approved secret for an auth token.
     */
    suspend fun authenticateWithQuickConnect(
        baseUrl: String,
        secret: String,
        configId: String,
    ): Result<MediaServerConfig> = withContext(Dispatchers.IO) {
        runCatching {
            val cleanBase = baseUrl.trimEnd('/')
            val auth = authHeader(deviceId = "Streambox_$configId")
            val payload = JSONObject().apply { put("Secret", secret) }
            val builder = e_2()
            builder.k("$cleanBase/Users/AuthenticateWithQuickConnect")
            builder.f("Accept", "application/json")
            builder.f("Authorization", auth)
            builder.f("X-Emby-Authorization", auth)
            builder.h(t1.b_2.c(payload.toString(), t1.d_2.g("application/json; charset=utf-8")))
            val body = http.b(builder.b()).f().use { resp ->
                if (resp.e()) resp.k_2?.v() else null
            } ?: error("Quick Connect auth failed")
            // The server type is fixed to JELLYFIN and the username is empty, because this path
            // takes no user name.
            parseAuthResponse(ServerType.JELLYFIN, cleanBase, configId, "", body)
        }
    }

    /**
     * Returns true only when the body is the literal text true, ignoring case and surrounding
     * whitespace. Any other body, a failed check or an exception gives false.
     */
    suspend fun isQuickConnectEnabled(baseUrl: String): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            val builder = e_2()
            builder.k("${baseUrl.trimEnd('/')}/QuickConnect/Enabled")
            builder.f("Accept", "application/json")
            builder.e()
            http.b(builder.b()).f().use { resp ->
                resp.e() && resp.k_2?.v()?.trim().equals("true", ignoreCase = true)
            }
        }.getOrDefault(false)
    }

    // ─── Listing ───

    /** Returns the user's libraries as (id, name) pairs. */
    suspend fun getLibraries(config: MediaServerConfig): List<Pair<String, String>> = withContext(Dispatchers.IO) {
        try {
            // The user id is URL-encoded, while config.baseUrl is appended exactly as stored.
            val url = "${config.baseUrl}/Users/${URLEncoder.encode(config.userId, "UTF-8")}/Views"
            val body = http.b(buildRequest(url, config)).f().use { resp ->
                if (resp.e()) resp.k_2?.v() else null
            } ?: error("Libraries request failed")
            // A missing Items array is treated as empty, which gives an empty list and still
            // clears the error.
            val items = JSONObject(body).optJSONArray("Items") ?: JSONArray()
            val out = ArrayList<Pair<String, String>>(items.length())
            for (i in 0 until items.length()) {
                val lib = items.optJSONObject(i) ?: continue
                // Entries without a non-blank Id are skipped; a missing Name becomes an empty
                // string.
                val id = lib.optString("Id").takeIf { it.isNotBlank() } ?: continue
                out += id to lib.optString("Name")
            }
            // Reached only when the request and parsing succeed. Any Throwable instead records its
            // message against the config id and returns an empty list.
            clearError(config.id)
            out
        } catch (e: Throwable) {
            recordError(config.id, e.message ?: e.toString())
            emptyList()
        }
    }

    /**
     * Fetches one page of a library, recursing into folders and sorted by name, and maps each item
     * through parseMetaPreview.
     */
    suspend fun getLibraryItems(
        config: MediaServerConfig,
        parentId: String,
        type: String,
        startIndex: Int = 0,
        limit: Int = 60,
        onTotal: ((Int) -> Unit)? = null,
    ): List<MetaPreview> = withContext(Dispatchers.IO) {
        try {
            // Any type other than "series" (case-insensitive) requests movies. For example,
            // "Series" gives Series and "tv" gives Movie.
            val itemTypes = if (type.equals("series", ignoreCase = true)) "Series" else "Movie"
            val url = "${config.baseUrl}/Users/${URLEncoder.encode(config.userId, "UTF-8")}/Items" +
                "?ParentId=${URLEncoder.encode(parentId, "UTF-8")}&IncludeItemTypes=$itemTypes&Recursive=true" +
                "&StartIndex=$startIndex&Limit=$limit&SortBy=SortName" +
                "&Fields=Overview,Genres,People,CommunityRating,ProductionYear,PremiereDate,EndDate,Status,RunTimeTicks,ImageTags,BackdropImageTags"
            val body = http.b(buildRequest(url, config)).f().use { resp ->
                if (resp.e()) resp.k_2?.v() else null
            } ?: error("Library items request failed")
            val json = JSONObject(body)
            // onTotal receives TotalRecordCount, or 0 when it is absent, before the items are
            // parsed.
            onTotal?.invoke(json.optInt("TotalRecordCount", 0))
            val items = json.optJSONArray("Items") ?: JSONArray()
            val out = ArrayList<MetaPreview>(items.length())
            for (i in 0 until items.length()) {
                val obj = items.optJSONObject(i) ?: continue
                // Items for which parseMetaPreview returns null are dropped.
                parseMetaPreview(config, obj, type)?.let { out += it }
            }
            clearError(config.id)
            out
        } catch (e: Throwable) {
            recordError(config.id, e.message ?: e.toString())
            emptyList()
        }
    }

    /**
     * Serves episode states from the cache under key "configId|seriesId". On a miss it runs
     * fetchSeriesEpisodes, discards that list, reads the same key again, and returns empty if it
     * is still absent.
     */
    suspend fun getSeriesEpisodeStates(
        config: MediaServerConfig,
        seriesId: String,
    ): List<Pair<String, ServerUserItemData>> = withContext(Dispatchers.IO) {
        // Key example: config id "a" and series "s1" give "a|s1".
        val key = "${config.id}|$seriesId"
        takeCachedEpisodeStates(key) ?: run {
            fetchSeriesEpisodes(config, seriesId)
            takeCachedEpisodeStates(key).orEmpty()
        }
    }

    /** Returns the item's preview together with its episodes (series only, when [includeEpisodes] is set). */
    suspend fun getMetaDetail(
        config: MediaServerConfig,
        itemId: String,
        type: String,
        includeEpisodes: Boolean = true,
    ): Pair<MetaPreview, List<MetaVideo>>? = withContext(Dispatchers.IO) {
        try {
            val url = "${config.baseUrl}/Users/${URLEncoder.encode(config.userId, "UTF-8")}/Items/${URLEncoder.encode(itemId, "UTF-8")}"
            val body = http.b(buildRequest(url, config)).f().use { resp ->
                if (resp.e()) resp.k_2?.v() else null
            } ?: error("Item request failed")
            // A null from parseMetaPreview becomes an error, so the whole call records "Item has
            // no id" and returns null.
            val preview = parseMetaPreview(config, JSONObject(body), type) ?: error("Item has no id")
            // Episodes are fetched only for series with includeEpisodes set; every other case gets
            // an empty list.
            val episodes = if (includeEpisodes && type.equals("series", ignoreCase = true)) {
                fetchSeriesEpisodes(config, itemId)
            } else {
                emptyList()
            }
            clearError(config.id)
            preview to episodes
        } catch (e: Throwable) {
            recordError(config.id, e.message ?: e.toString())
            null
        }
    }

    /** Returns direct-stream URLs, one per media source of the item. */
    suspend fun getStreamsForItem(config: MediaServerConfig, itemId: String): List<String> = withContext(Dispatchers.IO) {
        try {
            // The encoded item id is reused in each stream URL below.
            val itemIdEnc = URLEncoder.encode(itemId, "UTF-8")
            val url = "${config.baseUrl}/Items/$itemIdEnc/PlaybackInfo?UserId=${URLEncoder.encode(config.userId, "UTF-8")}"
            val body = http.b(buildRequest(url, config)).f().use { resp ->
                if (resp.e()) resp.k_2?.v() else null
            } ?: error("Playback info request failed")
            val sources = JSONObject(body).optJSONArray("MediaSources") ?: JSONArray()
            val out = ArrayList<String>(sources.length())
            for (i in 0 until sources.length()) {
                val source = sources.optJSONObject(i) ?: continue
                // Sources without an Id are skipped, so the result can be shorter than
                // MediaSources.
                val sourceId = source.optString("Id").takeIf { it.isNotBlank() } ?: continue
                // Each URL carries the source id and puts the access token in the query as
                // api_key.
                out += "${config.baseUrl}/Videos/$itemIdEnc/stream?static=true&MediaSourceId=${URLEncoder.encode(sourceId, "UTF-8")}&api_key=${config.accessToken}"
            }
            clearError(config.id)
            out
        } catch (e: Throwable) {
            recordError(config.id, e.message ?: e.toString())
            emptyList()
        }
    }

    // ─── Playback progress (for "Continue Watching" on the server) ───

    suspend fun reportProgress(
        config: MediaServerConfig,
        itemId: String,
        positionMs: Long,
        durationMs: Long,
        paused: Boolean = false,
        stopped: Boolean = false,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            // Server positions use 100-nanosecond ticks, 10,000 per millisecond, so 90,000 ms
            // becomes 900,000,000 ticks.
            val positionTicks = positionMs * 10_000L
            // stopped selects the Stopped endpoint instead of Progress; paused only sets IsPaused
            // in the payload.
            val path = if (stopped) "/Sessions/Playing/Stopped" else "/Sessions/Playing/Progress"
            val payload = JSONObject().apply {
                put("ItemId", itemId)
                put("PositionTicks", positionTicks)
                put("RunTimeTicks", durationMs * 10_000L)
                put("IsPaused", paused)
            }
            // A failed check throws inside use, and runCatching turns that into a failed Result;
            // no body is read.
            http.b(buildRequest("${config.baseUrl}$path", config, "POST", payload.toString())).f().use { resp ->
                if (!resp.e()) error("reportProgress failed")
            }
        }
    }

    // ─── Search ───

    suspend fun search(config: MediaServerConfig, query: String): List<MetaPreview> = withContext(Dispatchers.IO) {
        // A blank query returns empty with no request and leaves the recorded error untouched.
        if (query.isBlank()) return@withContext emptyList()
        try {
            val url = "${config.baseUrl}/Users/${URLEncoder.encode(config.userId, "UTF-8")}/Items" +
                "?SearchTerm=${URLEncoder.encode(query, "UTF-8")}&IncludeItemTypes=Movie,Series&Recursive=true" +
                "&Fields=Overview,Genres,CommunityRating,ProductionYear,PremiereDate,EndDate,Status,RunTimeTicks,ImageTags,BackdropImageTags"
            val body = http.b(buildRequest(url, config)).f().use { resp ->
                if (resp.e()) resp.k_2?.v() else null
            } ?: error("Search request failed")
            val items = JSONObject(body).optJSONArray("Items") ?: JSONArray()
            val out = ArrayList<MetaPreview>(items.length())
            for (i in 0 until items.length()) {
                val obj = items.optJSONObject(i) ?: continue
                // Type "Series" in any case maps to series; every other type maps to movie.
                val itemType = if (obj.optString("Type").equals("Series", ignoreCase = true)) "series" else "movie"
                parseMetaPreview(config, obj, itemType)?.let { out += it }
            }
            clearError(config.id)
            out
        } catch (e: Throwable) {
            recordError(config.id, e.message ?: e.toString())
            emptyList()
        }
    }

    // ─── "Continue Watching" carousel ───

    suspend fun getResumeAndNextUp(config: MediaServerConfig): List<MetaPreview> = withContext(Dispatchers.IO) {
        try {
            val userIdEnc = URLEncoder.encode(config.userId, "UTF-8")
            val fields = "Overview,Genres,CommunityRating,ProductionYear,PremiereDate,RunTimeTicks,ImageTags,BackdropImageTags"
            // Resume items come first and NextUp items second in the result, and items appearing
            // in both are kept twice.
            val urls = listOf(
                "${config.baseUrl}/Users/$userIdEnc/Items/Resume?MediaTypes=Video&Fields=$fields",
                "${config.baseUrl}/Shows/NextUp?UserId=$userIdEnc&Fields=$fields",
            )
            val out = ArrayList<MetaPreview>()
            for (url in urls) {
                // Each URL fails on its own. A thrown exception, a failed check or unparsable JSON
                // skips that source and keeps the other source's items.
                val body = runCatching {
                    http.b(buildRequest(url, config)).f().use { resp ->
                        if (resp.e()) resp.k_2?.v() else null
                    }
                }.getOrNull() ?: continue
                val items = runCatching { JSONObject(body) }.getOrNull()?.optJSONArray("Items") ?: continue
                for (i in 0 until items.length()) {
                    val obj = items.optJSONObject(i) ?: continue
                    // The default is the reverse of search: only Type Movie maps to movie, and
                    // everything else becomes series.
                    val itemType = if (obj.optString("Type").equals("Movie", ignoreCase = true)) "movie" else "series"
                    parseMetaPreview(config, obj, itemType)?.let { out += it }
                }
            }
            clearError(config.id)
            out
        } catch (e: Throwable) {
            recordError(config.id, e.message ?: e.toString())
            emptyList()
        }
    }

    companion object {
        /**
         * Created lazily on first use and shared by every JellyfinEmbyClient instance, because it
         * lives in the companion object.
         */
        private val http: C_2 by lazy { C_2() }

    }
}
