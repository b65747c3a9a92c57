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

    private val lastErrors = ConcurrentHashMap<String, String>()

    private fun recordError(serverId: String, message: String) {
        // Blank ids or messages are ignored, so an earlier error recorded for that server stays in
        // place.
        if (!serverId.isNullOrBlank() && !message.isNullOrBlank()) lastErrors[serverId] = message
    }

    fun lastError(serverId: String): String? = lastErrors[serverId]

    private fun clearError(serverId: String) {
        lastErrors.remove(serverId)
    }

    data class QuickConnectState(
        val secret: String,
        val code: String,
        val authenticated: Boolean,
    )

    // ─── Auth ───

    /** Value for the MediaBrowser authorization headers; the token part is only added when present. */
    private fun authHeader(token: String? = null, deviceId: String = "StreamboxTV"): String {
        val base = "MediaBrowser Client=\"Streambox Player\", Device=\"Android TV\", DeviceId=\"$deviceId\", Version=\"1.0.0\""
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
        runCatching {
            // trimEnd removes every trailing slash, so appended paths never get a double slash.
            val cleanBase = baseUrl.trimEnd('/')
            // The id is fixed before the request, so the DeviceId sent now matches the id stored
            // in the returned config, which buildRequest reuses later.
            val id = configId ?: UUID.randomUUID().toString()
            val auth = authHeader(deviceId = "Streambox_$id")
            val payload = JSONObject().apply {
                put("Username", username)
                put("Pw", password)
            }
            val builder = e_2()
            builder.k("$cleanBase/Users/AuthenticateByName")
            builder.f("Accept", "application/json")
            builder.f("Authorization", auth)
            builder.f("X-Emby-Authorization", auth)
            builder.h(t1.b_2.c(payload.toString(), t1.d_2.g("application/json; charset=utf-8")))
            val body = http.b(builder.b()).f().use { resp ->
                if (resp.e()) resp.k_2?.v() else null
            } ?: error("Authentication failed")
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
                // Without a configId the default DeviceId is used. Passing the same configId here
                // as in checkQuickConnect and authenticateWithQuickConnect keeps one DeviceId
                // across all three requests.
                val auth = if (configId != null) authHeader(deviceId = "Streambox_$configId") else authHeader()
                val builder = e_2()
                builder.k("$base/QuickConnect/Initiate")
                builder.f("Accept", "application/json")
                builder.f("Authorization", auth)
                builder.f("X-Emby-Authorization", auth)
                builder.h(t1.b_2.c("{}", t1.d_2.g("application/json; charset=utf-8")))
                val body = http.b(builder.b()).f().use { resp ->
                    if (resp.e()) resp.k_2?.v() else null
                } ?: error("Quick Connect initiate failed")
                val obj = JSONObject(body)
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
                val secretEnc = URLEncoder.encode(secret, "UTF-8")
                val builder = e_2()
                builder.k("$base/QuickConnect/Connect?Secret=$secretEnc")
                builder.f("Accept", "application/json")
                builder.f("Authorization", auth)
                builder.f("X-Emby-Authorization", auth)
                builder.e()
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
            // Quick Connect logins are always typed Jellyfin. With no user name to fall back on,
            // the fallback display name is just the type's name.
            parseAuthResponse(ServerType.JELLYFIN, cleanBase, configId, "", body)
        }
    }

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

    private fun parseAuthResponse(
        type: ServerType,
        baseUrl: String,
        configId: String,
        fallbackUsername: String,
        body: String,
    ): MediaServerConfig {
        val json = JSONObject(body)
        val token = json.optString("AccessToken")
        val user = json.optJSONObject("User")
        val userId = user?.optString("Id").orEmpty()
        val userName = user?.optString("Name")?.takeIf { it.isNotBlank() } ?: fallbackUsername

        // Server's own identifier, as reported in the auth response.
        val serverId = json.optString("ServerId", "")

        // Both the token and the user id are required, because later requests put the user id in
        // the path and the token in the headers.
        if (token.isNullOrBlank() || userId.isNullOrBlank()) {
            error("Invalid auth response from ${type.displayName}")
        }

        // Server's human-friendly name lives on the unauthenticated /System/Info/Public endpoint.
        // Falls back to "<Type> (<username>)" if the lookup fails.
        val displayName = try {
            val pubRequest = e_2()
            pubRequest.k("$baseUrl/System/Info/Public")
            pubRequest.f("Accept", "application/json")
            pubRequest.e()
            // This extra request only affects the display name. Any error falls back to the built
            // name instead of failing the login.
            http.b(pubRequest.b()).f().use { pubResp ->
                if (!pubResp.e()) null
                else {
                    // A missing body parses as an empty object, which gives a blank name and so
                    // the fallback.
                    val pubBody = pubResp.k_2?.v() ?: "{}"
                    val name = JSONObject(pubBody).optString("ServerName")
                    if (name.isBlank()) null else name.trim()
                }
            }
        } catch (e: Throwable) {
            null
        }

        val fallbackName = buildString {
            append(type.displayName)
            if (!userName.isNullOrBlank()) {
                append(" (")
                append(userName)
                append(")")
            }
        }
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

    private fun buildRequest(url: String, config: MediaServerConfig, method: String = "GET", body: String? = null): E_2 {
        // The token goes into both authorization header names and into X-Emby-Token, so the
        // request does not depend on which one the server reads.
        val auth = authHeader(config.accessToken, "Streambox_${config.id}")
        val builder = e_2()
        builder.k(url)
        builder.f("Accept", "application/json")
        builder.f("Authorization", auth)
        builder.f("X-Emby-Authorization", auth)
        builder.f("X-Emby-Token", config.accessToken)
        // POST always sends a JSON body, "{}" when none is given. Any method other than POST or
        // DELETE is built the same way as the default.
        if (method == "POST") {
            builder.h(t1.b_2.c(body ?: "{}", t1.d_2.g("application/json; charset=utf-8")))
        } else if (method == "DELETE") {
            e_2.d(builder)
        } else {
            builder.e()
        }
        return builder.b()
    }

    // ─── Watched / Favorite ───

    suspend fun setWatched(config: MediaServerConfig, itemId: String, watched: Boolean): Result<Unit> =
        withContext(Dispatchers.IO) {
            runCatching {
                // POST marks the item played and DELETE unmarks it, both on the same path.
                val path = "/Users/${config.userId}/PlayedItems/$itemId"
                val req = if (watched) {
                    buildRequest("${config.baseUrl}$path", config, method = "POST", body = "{}")
                } else {
                    buildRequest("${config.baseUrl}$path", config, method = "DELETE")
                }
                http.b(req).f().use { resp ->
                    if (!resp.e()) error("setWatched failed")
                }
            }
        }

    // ─── Listing ───

    /** Returns the user's libraries as (id, name) pairs. */
    suspend fun getLibraries(config: MediaServerConfig): List<Pair<String, String>> = withContext(Dispatchers.IO) {
        try {
            val url = "${config.baseUrl}/Users/${URLEncoder.encode(config.userId, "UTF-8")}/Views"
            val body = http.b(buildRequest(url, config)).f().use { resp ->
                if (resp.e()) resp.k_2?.v() else null
            } ?: error("Libraries request failed")
            val items = JSONObject(body).optJSONArray("Items") ?: JSONArray()
            val out = ArrayList<Pair<String, String>>(items.length())
            for (i in 0 until items.length()) {
                val lib = items.optJSONObject(i) ?: continue
                // Libraries without an Id are dropped.
                val id = lib.optString("Id").takeIf { it.isNotBlank() } ?: continue
                out += id to lib.optString("Name")
            }
            // Success clears the last error for this config. A failure is recorded and an empty
            // list is returned instead of throwing, so callers read the cause through lastError.
            clearError(config.id)
            out
        } catch (e: Throwable) {
            recordError(config.id, e.message ?: e.toString())
            emptyList()
        }
    }

    suspend fun getLibraryItems(
        config: MediaServerConfig,
        parentId: String,
        type: String,
        startIndex: Int = 0,
        limit: Int = 60,
        onTotal: ((Int) -> Unit)? = null,
    ): List<MetaPreview> = withContext(Dispatchers.IO) {
        try {
            // Any type other than "series" lists movies.
            val itemTypes = if (type.equals("series", ignoreCase = true)) "Series" else "Movie"
            val url = "${config.baseUrl}/Users/${URLEncoder.encode(config.userId, "UTF-8")}/Items" +
                "?ParentId=${URLEncoder.encode(parentId, "UTF-8")}&IncludeItemTypes=$itemTypes&Recursive=true" +
                "&StartIndex=$startIndex&Limit=$limit&SortBy=SortName" +
                "&Fields=Overview,Genres,People,CommunityRating,ProductionYear,PremiereDate,EndDate,Status,RunTimeTicks,ImageTags,BackdropImageTags"
            val body = http.b(buildRequest(url, config)).f().use { resp ->
                if (resp.e()) resp.k_2?.v() else null
            } ?: error("Library items request failed")
            val json = JSONObject(body)
            // This is called before the items are parsed, with 0 when the server omits the count.
            // It lets a caller page through results with startIndex and limit.
            onTotal?.invoke(json.optInt("TotalRecordCount", 0))
            val items = json.optJSONArray("Items") ?: JSONArray()
            val out = ArrayList<MetaPreview>(items.length())
            for (i in 0 until items.length()) {
                val obj = items.optJSONObject(i) ?: continue
                parseMetaPreview(config, obj, type)?.let { out += it }
            }
            clearError(config.id)
            out
        } catch (e: Throwable) {
            recordError(config.id, e.message ?: e.toString())
            emptyList()
        }
    }

    private fun fetchSeriesEpisodes(config: MediaServerConfig, seriesId: String): List<MetaVideo> {
        return runCatching {
            val seriesIdEnc = URLEncoder.encode(seriesId, "UTF-8")
            val userIdEnc = URLEncoder.encode(config.userId, "UTF-8")
            val url = "${config.baseUrl}/Shows/$seriesIdEnc/Episodes?UserId=$userIdEnc&Fields=Overview,PremiereDate,RunTimeTicks,ImageTags,UserData,ParentIndexNumber,IndexNumber"
            val req = buildRequest(url, config)
            val body = http.b(req).f().use { resp ->
                if (resp.e()) resp.k_2?.v() else null
            } ?: return emptyList()
            val json = JSONObject(body)
            val rawArr = json.optJSONArray("Items") ?: JSONArray()
            val out = ArrayList<MetaVideo>(rawArr.length())
            val pendingStates = ArrayList<Pair<String, ServerUserItemData>>()
            for (i in 0 until rawArr.length()) {
                val ep = rawArr.optJSONObject(i) ?: continue
                val itemId = ep.optString("Id").takeIf { it.isNotBlank() } ?: continue
                // A missing season number defaults to 1, and a missing episode number defaults to
                // the 1-based array position.
                val season = ep.optInt("ParentIndexNumber", 1)
                val episode = ep.optInt("IndexNumber", i + 1)
                val title = ep.optString("Name").ifBlank { "Episode $episode" }
                val overview = ep.optString("Overview").takeIf { it.isNotBlank() }
                val aired = ep.optString("PremiereDate").takeIf { it.isNotBlank() }
                val runtimeTicks = ep.optLong("RunTimeTicks", 0L)
                // 600,000,000 ticks (100 ns each) per minute
                val runtime = if (runtimeTicks > 0) "${maxOf(1L, runtimeTicks / 600_000_000L)}m" else null
                val poster = "${config.baseUrl}/Items/$itemId/Images/Primary?maxWidth=600&quality=85&api_key=${config.accessToken}"
                val encodedId = ServerIdCodec.encodeEpisodeId(config.id, seriesId, season, episode, itemId)
                val userDataObj = ep.optJSONObject("UserData")
                if (userDataObj != null) {
                    val played = userDataObj.optBoolean("Played", false)
                    val posTicks = userDataObj.optLong("PlaybackPositionTicks", 0L)
                    // Only episodes that are marked played or have some progress produce a state.
                    // Untouched episodes are left out of the list.
                    if (played || posTicks > 0) {
                        val posMs = posTicks / 10_000L
                        // The total is kept above the position. A played item gets at least 1 ms,
                        // and a partly watched one at least 1 s past the position. For example,
                        // 12,000,000,000 position ticks with no runtime give posMs 1,200,000 and
                        // totalMs 1,201,000.
                        val totalMs = (runtimeTicks / 10_000L).coerceAtLeast(if (played) 1L else posMs + 1000L)
                        val lpd = userDataObj.optString("LastPlayedDate", "")
                        // An absent or unparseable LastPlayedDate becomes 0 here, not the current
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
            // This is stored even when the list is empty, so a following getSeriesEpisodeStates
            // finds an entry and skips a second request. A failed request returns before this line
            // and stores nothing.
            putCachedEpisodeStates("${config.id}|$seriesId", pendingStates)
            out
        }.getOrDefault(emptyList())
    }

    suspend fun getSeriesEpisodeStates(
        config: MediaServerConfig,
        seriesId: String,
    ): List<Pair<String, ServerUserItemData>> = withContext(Dispatchers.IO) {
        val key = "${config.id}|$seriesId"
        // The cached states are removed on read, so each listing serves them once. When no entry
        // exists, the episodes are fetched again only to refill the cache, and the result is taken
        // straight back out.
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
            val preview = parseMetaPreview(config, JSONObject(body), type) ?: error("Item has no id")
            // Episode fetching never fails the detail call; on error the episode list is just
            // empty. A successful fetch also fills the episode-state cache.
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
            val itemIdEnc = URLEncoder.encode(itemId, "UTF-8")
            val url = "${config.baseUrl}/Items/$itemIdEnc/PlaybackInfo?UserId=${URLEncoder.encode(config.userId, "UTF-8")}"
            val body = http.b(buildRequest(url, config)).f().use { resp ->
                if (resp.e()) resp.k_2?.v() else null
            } ?: error("Playback info request failed")
            val sources = JSONObject(body).optJSONArray("MediaSources") ?: JSONArray()
            val out = ArrayList<String>(sources.length())
            for (i in 0 until sources.length()) {
                val source = sources.optJSONObject(i) ?: continue
                val sourceId = source.optString("Id").takeIf { it.isNotBlank() } ?: continue
                // The token travels as api_key in the query, so the URL carries its own auth. The
                // escaped item id from above is reused here.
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
            // Milliseconds become 100 ns ticks, so 90,000 ms becomes 900,000,000 ticks.
            val positionTicks = positionMs * 10_000L
            // The stopped flag chooses the Stopped endpoint. The same payload, including IsPaused,
            // is sent either way.
            val path = if (stopped) "/Sessions/Playing/Stopped" else "/Sessions/Playing/Progress"
            val payload = JSONObject().apply {
                put("ItemId", itemId)
                put("PositionTicks", positionTicks)
                put("RunTimeTicks", durationMs * 10_000L)
                put("IsPaused", paused)
            }
            http.b(buildRequest("${config.baseUrl}$path", config, "POST", payload.toString())).f().use { resp ->
                if (!resp.e()) error("reportProgress failed")
            }
        }
    }

    // ─── Search ───

    suspend fun search(config: MediaServerConfig, query: String): List<MetaPreview> = withContext(Dispatchers.IO) {
        // A blank query returns before any request and leaves lastError untouched.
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
                // Anything not typed Series is treated as a movie.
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
            val urls = listOf(
                "${config.baseUrl}/Users/$userIdEnc/Items/Resume?MediaTypes=Video&Fields=$fields",
                "${config.baseUrl}/Shows/NextUp?UserId=$userIdEnc&Fields=$fields",
            )
            val out = ArrayList<MetaPreview>()
            // A list that fails or has no Items is skipped without raising, so one list can still
            // show when the other fails. An item present in both lists appears twice.
            for (url in urls) {
                val body = http.b(buildRequest(url, config)).f().use { resp ->
                    if (resp.e()) resp.k_2?.v() else null
                } ?: continue
                val items = JSONObject(body).optJSONArray("Items") ?: continue
                for (i in 0 until items.length()) {
                    val obj = items.optJSONObject(i) ?: continue
                    // Here the mapping is the reverse of search: anything not typed Movie becomes
                    // "series".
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

    // ─── Helpers ───

    private fun buildBackdropUrl(config: MediaServerConfig, itemId: String, item: JSONObject): String? {
        val tags = item.optJSONArray("BackdropImageTags")
        if (tags != null && tags.length() > 0) {
            return "${config.baseUrl}/Items/$itemId/Images/Backdrop/0?maxWidth=1280&quality=80&api_key=${config.accessToken}"
        }
        return null
    }

    private fun buildLogoUrl(config: MediaServerConfig, itemId: String, item: JSONObject): String? {
        val tags = item.optJSONObject("ImageTags")
        if (tags != null && tags.has("Logo")) {
            return "${config.baseUrl}/Items/$itemId/Images/Logo?maxWidth=600&quality=85&api_key=${config.accessToken}"
        }
        return null
    }

    /** Without any ImageTags the primary image is still assumed to exist. */
    private fun buildPosterUrl(config: MediaServerConfig, itemId: String, item: JSONObject): String? {
        val tags = item.optJSONObject("ImageTags")
        // This returns null only when ImageTags exists and lacks Primary.
        if (tags != null && !tags.has("Primary")) return null
        return "${config.baseUrl}/Items/$itemId/Images/Primary?maxHeight=600&quality=85&api_key=${config.accessToken}"
    }

    private fun parseMetaPreview(config: MediaServerConfig, item: JSONObject, type: String): MetaPreview? {
        val itemId = item.optString("Id").takeIf { it.isNotBlank() } ?: return null
        val rawName = item.optString("Name")
        val name = if (rawName.isBlank()) "Untitled" else rawName
        val encodedId = ServerIdCodec.encodeItemId(config.id, itemId)
        // Either the caller's type or the item's own Type can mark the item as a series.
        val isSeries = type.equals("series", ignoreCase = true) ||
            item.optString("Type").equals("Series", ignoreCase = true)
        val communityRating = item.optDouble("CommunityRating", Double.NaN)
        // Locale.US keeps a dot as the decimal separator, so 7.46 becomes "7.5". A zero or missing
        // rating counts as no rating.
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
        val (cast, directors, people) = parsePeople(config, item.optJSONArray("People"))
        val poster = buildPosterUrl(config, itemId, item)
        val background = buildBackdropUrl(config, itemId, item)
        val logo = buildLogoUrl(config, itemId, item)
        val description = item.optString("Overview").takeIf { it.isNotBlank() }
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
        if (peopleArr != null) {
            for (i in 0 until peopleArr.length()) {
                val person = peopleArr.optJSONObject(i) ?: continue
                val name = person.optString("Name").takeIf { it.isNotBlank() } ?: continue
                val kind = person.optString("Type")
                val role = person.optString("Role").takeIf { it.isNotBlank() }
                val personId = person.optString("Id")
                var photo: String? = null
                // A photo URL needs both a person Id and a PrimaryImageTag.
                if (personId.isNotBlank()) {
                    val imageTag = person.optString("PrimaryImageTag")
                    if (imageTag.isNotBlank()) {
                        photo = "${config.baseUrl}/Items/$personId/Images/Primary?maxHeight=300&quality=85&api_key=${config.accessToken}"
                    }
                }
                if (kind.equals("Director", ignoreCase = true)) {
                    // Directors are capped at 5 and actors at 15. The people list grows only
                    // alongside cast, so it never exceeds 15 either.
                    if (directors.size < 5) directors.add(name)
                } else {
                    // Entries without a type count as actors; other roles are skipped.
                    if (!kind.equals("Actor", ignoreCase = true) && kind.isNotBlank()) continue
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
        // ProductionYear wins; otherwise the first four characters of PremiereDate are used. With
        // neither, the item has no release info.
        val year = item.optInt("ProductionYear", 0).takeIf { it > 0 }
            ?: item.optString("PremiereDate").takeIf { it.length >= 4 }?.substring(0, 4)?.toIntOrNull()
            ?: return null
        if (!isSeries) return year.toString()
        val endYear = item.optString("EndDate").takeIf { it.length >= 4 }?.substring(0, 4)?.toIntOrNull()
        val status = item.optString("Status")
        if (endYear != null && endYear > year) return "$year\u2013$endYear"
        // An end year equal to the start year gives a single year only when the status is Ended. A
        // Continuing series with no later end year gets an open range, and every other case is a
        // single year.
        if (endYear != null && endYear == year && status.equals("Ended", ignoreCase = true)) return year.toString()
        if (status.equals("Continuing", ignoreCase = true)) return "$year\u2013"
        return year.toString()
    }

    private fun parseIsoDateMs(s: String, fallback: Long = System.currentTimeMillis()): Long {
        if (s.isBlank()) return fallback
        return try {
            // The pattern has no fraction field, so fractional seconds before a trailing Z are
            // stripped first: "T10:20:30.1234567Z" becomes "T10:20:30Z". Values with a numeric
            // offset instead of Z fail to parse and return the fallback.
            val cleaned = s.replace(Regex("""\.\d+Z$"""), "Z")
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }.parse(cleaned)?.time ?: fallback
        } catch (e: Throwable) {
            fallback
        }
    }

    companion object {
        /**
         * One instance is shared by every JellyfinEmbyClient and is created on first use.
         */
        private val http: C_2 by lazy { C_2() }

        /** Episode watch states collected while listing episodes, keyed by "configId|seriesId"; keeps the 16 most recently used. */
        private val cachedEpisodeStates = object : LinkedHashMap<String, List<Pair<String, ServerUserItemData>>>(16, 0.75f, true) {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, List<Pair<String, ServerUserItemData>>>): Boolean {
                return size > 16
            }
        }

        @Synchronized
        private fun putCachedEpisodeStates(key: String, list: List<Pair<String, ServerUserItemData>>) {
            cachedEpisodeStates[key] = list
        }

        /**
         * Reading removes the entry. Put and take both lock the companion object, because the map
         * is shared by every client instance and LinkedHashMap does not guard concurrent access.
         */
        @Synchronized
        private fun takeCachedEpisodeStates(key: String): List<Pair<String, ServerUserItemData>>? =
            cachedEpisodeStates.remove(key)
    }
}
