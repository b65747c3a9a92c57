package app.tracking

import android.content.Context
import android.util.Log
import app.kotlin.SyncCoordinator
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Sends what the user watches to the tracking services of the active profile: scrobbles (start,
 * pause, stop), watched history, watchlist changes, and MDBList ratings. The account's shared
 * Trakt link is used when it is connected, else the profile's own Trakt connection; Simkl and
 * MDBList are sent to when they are connected. Every call runs off the main thread; a failure is
 * stored as the service's status (IntegrationsStore) and never thrown at the caller.
 */
object ScrobbleSync {

    private const val TAG = "TrackingScrobbleMgr"
    private const val TRAKT_API = "https://api.trakt.tv"
    private const val SIMKL_API = "https://api.simkl.com"
    private const val MDBLIST_API = "https://api.mdblist.com"
    internal val JSON = "application/json; charset=utf-8".toMediaType()

    val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()
    val gson = Gson()
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val ioScope: CoroutineScope get() = scope

    /** MDBList ratings by IMDb id, kept while the app runs. */
    val pendingScrobbles = ConcurrentHashMap<String, MdbListRatingsSummary>()

    // Last send per "account|service|event|item" and per "account|service|*|item": (time ms, progress).
    private val recentScrobbles = ConcurrentHashMap<String, Pair<Long, Float>>()

    fun activeProfile(context: Context): String =
        context.getSharedPreferences("profile_prefs", Context.MODE_PRIVATE).getString("active_profile", "Default") ?: "Default"

    // ─── Repeats ───

    fun cacheScrobble(account: String, service: String, event: String, key: String, progress: Float) {
        val entry = System.currentTimeMillis() to progress
        recentScrobbles["$account|$service|$event|$key"] = entry
        recentScrobbles["$account|$service|*|$key"] = entry
    }

    /** True when the item went to the service in the last ten minutes. */
    fun wasRecentlyScrobbled(account: String, service: String, key: String): Boolean {
        val last = recentScrobbles["$account|$service|*|$key"] ?: return false
        return System.currentTimeMillis() - last.first < 10 * 60_000L
    }

    /** The same event for the same item at about the same progress within 30 s is not sent again. */
    fun shouldSkipScrobble(account: String, service: String, event: String, key: String, progress: Float): Boolean {
        val last = recentScrobbles["$account|$service|$event|$key"] ?: return false
        return System.currentTimeMillis() - last.first < 30_000L && abs(last.second - progress) < 1f
    }

    // ─── Tokens and requests ───

    /** The profile's Trakt token, renewed first when it expires within a minute. */
    fun getFreshToken(store: IntegrationsStore, account: String, cfg: TraktIntegrationConfig): String? {
        if (cfg.accessToken.isBlank()) return null
        val expires = cfg.expiresAtEpochMs
        val renewable = cfg.refreshToken.isNotBlank() && cfg.clientSecret.isNotBlank()
        if (expires != null && expires < System.currentTimeMillis() + 60_000L && renewable) {
            return refreshTraktToken(store, account, cfg) ?: cfg.accessToken
        }
        return cfg.accessToken
    }

    /** Exchanges the refresh token for a new token pair and stores it; null when Trakt refuses. */
    fun refreshTraktToken(store: IntegrationsStore, account: String, cfg: TraktIntegrationConfig): String? {
        val body = JsonObject().apply {
            addProperty("refresh_token", cfg.refreshToken)
            addProperty("client_id", cfg.clientId)
            addProperty("client_secret", cfg.clientSecret)
            addProperty("redirect_uri", "urn:ietf:wg:oauth:2.0:oob")
            addProperty("grant_type", "refresh_token")
        }
        val request = Request.Builder()
            .url("$TRAKT_API/oauth/token")
            .post(body.toString().toRequestBody(JSON))
            .build()
        return runCatching {
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    store.saveStatus("trakt", "Token refresh failed (HTTP ${response.code}) — reconnect Trakt", account)
                    return null
                }
                val json = gson.fromJson(response.body?.string().orEmpty(), JsonObject::class.java) ?: return null
                val access = json.get("access_token")?.asString?.takeIf { it.isNotBlank() } ?: return null
                val expiresIn = json.get("expires_in")?.asLong ?: 0L
                val current = store.loadIntegrations(account)
                store.saveIntegrations(
                    account,
                    current.copy(
                        trakt = current.trakt.copy(
                            accessToken = access,
                            refreshToken = json.get("refresh_token")?.asString ?: current.trakt.refreshToken,
                            expiresAtEpochMs = if (expiresIn > 0L) System.currentTimeMillis() + expiresIn * 1000L else null,
                        ),
                    ),
                )
                access
            }
        }.getOrNull()
    }

    /** Runs [request] until it answers, at most [attempts] times; -1 when the network never answered. */
    fun retryRequest(attempts: Int, request: () -> Int): Int {
        repeat(attempts.coerceAtLeast(1)) {
            try {
                return request()
            } catch (e: IOException) {
                Log.w(TAG, "request failed: ${e.message}")
            }
        }
        return -1
    }

    /** POST of a JSON body to [url]; the HTTP code. */
    fun postJson(url: String, body: JsonObject): Int {
        val request = Request.Builder().url(url).post(body.toString().toRequestBody(JSON)).build()
        return httpClient.newCall(request).execute().use { it.code }
    }

    /** POST to the Trakt API with the profile's own token; the HTTP code. */
    fun traktPost(path: String, cfg: TraktIntegrationConfig, token: String, body: JsonObject): Int {
        val request = Request.Builder()
            .url("$TRAKT_API/$path")
            .header("trakt-api-version", "2")
            .header("trakt-api-key", cfg.clientId.trim())
            .header("Authorization", "Bearer $token")
            .post(body.toString().toRequestBody(JSON))
            .build()
        return httpClient.newCall(request).execute().use { it.code }
    }

    /** POST to the Simkl API with the profile's Simkl grant; the HTTP code, or -1 without an answer. */
    fun sendWithTokenRetry(
        store: IntegrationsStore,
        account: String,
        simkl: SimklIntegrationConfig,
        path: String,
        json: String,
        attempts: Int,
    ): Int {
        val code = retryRequest(attempts) {
            val request = Request.Builder()
                .url("$SIMKL_API/$path")
                .header("simkl-api-key", simkl.clientId)
                .header("Authorization", "Bearer ${simkl.accessToken}")
                .post(json.toRequestBody(JSON))
                .build()
            httpClient.newCall(request).execute().use { it.code }
        }
        if (code == 401 || code == 403) store.saveStatus("simkl", "Simkl rejected the sign-in (HTTP $code) — reconnect Simkl", account)
        return code
    }

    // ─── Bodies ───

    private fun ids(item: TrackingMediaItem): JsonObject = JsonObject().apply {
        item.normalizedImdbId()?.let { addProperty("imdb", it) }
        item.tmdbId?.takeIf { it > 0 }?.let { addProperty("tmdb", it) }
    }

    private fun titleObject(item: TrackingMediaItem): JsonObject = JsonObject().apply {
        addProperty("title", item.title.take(512))
        item.year?.let { addProperty("year", it) }
        add("ids", ids(item))
    }

    /** {"movies": [...]} or {"shows": [... seasons/episodes]} for the history and watchlist endpoints. */
    fun buildWatchedTitleBody(item: TrackingMediaItem): JsonObject {
        val title = titleObject(item)
        if (!item.isEpisode) return JsonObject().apply { add("movies", JsonArray().apply { add(title) }) }
        val season = item.season
        val episode = item.episode
        if (season != null && episode != null) {
            title.add("seasons", JsonArray().apply {
                add(JsonObject().apply {
                    addProperty("number", season)
                    add("episodes", JsonArray().apply { add(JsonObject().apply { addProperty("number", episode) }) })
                })
            })
        }
        return JsonObject().apply { add("shows", JsonArray().apply { add(title) }) }
    }

    fun buildWatchedBody(item: TrackingMediaItem): JsonObject = buildWatchedTitleBody(item)

    private fun scrobbleBody(item: TrackingMediaItem, progress: Float): JsonObject = JsonObject().apply {
        if (item.isEpisode) {
            add("show", titleObject(item))
            add("episode", JsonObject().apply {
                addProperty("season", item.season ?: 1)
                addProperty("number", item.episode ?: 1)
            })
        } else {
            add("movie", titleObject(item))
        }
        addProperty("progress", progress)
    }

    // ─── Scrobbles ───

    suspend fun scrobbleTrakt(
        store: IntegrationsStore,
        account: String,
        cfg: TraktIntegrationConfig,
        event: String,
        item: TrackingMediaItem,
        progress: Float,
    ) {
        if (shouldSkipScrobble(account, "trakt", event, item.cacheKey(), progress)) return
        var token = getFreshToken(store, account, cfg) ?: return
        val body = scrobbleBody(item, progress)
        var code = retryRequest(2) { traktPost("scrobble/$event", cfg, token, body) }
        if (code == 401 && cfg.refreshToken.isNotBlank() && cfg.clientSecret.isNotBlank()) {
            token = refreshTraktToken(store, account, cfg) ?: return
            code = retryRequest(2) { traktPost("scrobble/$event", cfg, token, body) }
        }
        if (code in 200..299 || code == 409) {
            cacheScrobble(account, "trakt", event, item.cacheKey(), progress)
            store.saveStatus("trakt", "Scrobbled ($event)", account)
        } else {
            store.saveStatus("trakt", "Scrobble failed (HTTP $code)", account)
        }
    }

    suspend fun scrobbleSimkl(
        store: IntegrationsStore,
        account: String,
        simkl: SimklIntegrationConfig,
        event: String,
        item: TrackingMediaItem,
        progress: Float,
    ) {
        if (shouldSkipScrobble(account, "simkl", event, item.cacheKey(), progress)) return
        val code = sendWithTokenRetry(store, account, simkl, "scrobble/$event", gson.toJson(scrobbleBody(item, progress)), 2)
        if (code in 200..299) {
            cacheScrobble(account, "simkl", event, item.cacheKey(), progress)
            store.saveStatus("simkl", "Scrobbled ($event)", account)
        } else if (code != 401 && code != 403) {
            store.saveStatus("simkl", "Scrobble failed (HTTP $code)", account)
        }
    }

    /** MDBList keeps watched history only, so just a finished title (stop at 80 % or more) is sent. */
    suspend fun scrobbleMdblist(
        store: IntegrationsStore,
        account: String,
        mdb: MdbListIntegrationConfig,
        event: String,
        item: TrackingMediaItem,
        progress: Float,
    ) {
        if (event != "stop" || progress < 80f) return
        if (wasRecentlyScrobbled(account, "mdblist", item.cacheKey())) return
        val request = Request.Builder()
            .url("$MDBLIST_API/sync/watched?apikey=${mdb.apiKey.trim()}")
            .post(buildWatchedTitleBody(item).toString().toRequestBody(JSON))
            .build()
        val code = retryRequest(2) { httpClient.newCall(request).execute().use { it.code } }
        if (code in 200..299) {
            cacheScrobble(account, "mdblist", event, item.cacheKey(), progress)
            store.saveStatus("mdblist", "Synced (history)", account)
        } else {
            store.saveStatus("mdblist", "Sync failed (HTTP $code)", account)
        }
    }

    /** Marks a finished item watched in the profile's Trakt cache, so screens show it at once. */
    fun recordWatched(context: Context, account: String, event: String, item: TrackingMediaItem, progress: Float) {
        if (progress < 80f) return
        val nowSec = System.currentTimeMillis() / 1000L
        val imdb = item.normalizedImdbId()
        val tmdb = item.tmdbId?.takeIf { it > 0 }
        val season = item.season
        val episode = item.episode
        if (item.isEpisode && season != null && episode != null) {
            TraktSyncCache.applyUpdate(context, account, ProgressPutTransform(imdb, tmdb, season, episode, true, nowSec))
        } else if (!item.isEpisode) {
            TraktSyncCache.applyUpdate(context, account) { s ->
                s.copy(
                    moviesByImdb = if (imdb != null) s.moviesByImdb + (imdb to nowSec) else s.moviesByImdb,
                    moviesByTmdb = if (tmdb != null) s.moviesByTmdb + (tmdb to nowSec) else s.moviesByTmdb,
                )
            }
        }
    }

    // ─── History and watchlist ───

    /**
     * Sends one history or watchlist change ("history", "unwatch", "watchlist_add",
     * "watchlist_remove") of the profile to the connected services. [traktAction] runs once a
     * service took it; [onFailure] when none did.
     */
    suspend fun syncWithDefaults(
        context: Context,
        metaId: String,
        action: String,
        item: TrackingMediaItem,
        type: String,
        traktAction: (() -> Unit)? = null,
        onFailure: (() -> Unit)? = null,
    ) {
        val store = IntegrationsStore(context)
        val integrations = store.loadIntegrations(metaId)
        var accepted = false
        val shared = SyncCoordinator.buildTraktSession(context, metaId)
        val status = shared?.getStatus(false)
        if (shared != null && status != null && status.connected) {
            if (status.enabled && status.history) {
                accepted = shared.postEvent(action, item, null, type, null)
            }
        } else if (integrations.trakt.isConfigured && integrations.trakt.historySyncEnabled) {
            val path = when (action) {
                "unwatch" -> "sync/history/remove"
                "watchlist_add" -> "sync/watchlist"
                "watchlist_remove" -> "sync/watchlist/remove"
                else -> "sync/history"
            }
            val token = getFreshToken(store, metaId, integrations.trakt)
            if (token != null) {
                val code = retryRequest(2) { traktPost(path, integrations.trakt, token, buildWatchedTitleBody(item)) }
                accepted = code in 200..299
                store.saveStatus("trakt", if (accepted) "Synced ($action)" else "Sync failed (HTTP $code)", metaId)
            }
        }
        val simkl = store.withSimklGrant(metaId, integrations.simkl)
        if (simkl.isConnected && simkl.historySyncEnabled && (action == "history" || action == "unwatch")) {
            val path = if (action == "unwatch") "sync/history/remove" else "sync/history"
            val code = sendWithTokenRetry(store, metaId, simkl, path, gson.toJson(buildWatchedTitleBody(item)), 2)
            accepted = accepted || code in 200..299
        }
        if (accepted) traktAction?.invoke() else onFailure?.invoke()
    }

    // ─── Entry points of the screens and the player ───

    fun startPlayback(context: Context, item: TrackingMediaItem, progress: Float) {
        val appContext = context.applicationContext
        scope.launch { scrobbleJob(item, appContext, activeProfile(appContext), progress, "start") }
    }

    fun pausePlayback(context: Context, item: TrackingMediaItem, progress: Float) {
        val appContext = context.applicationContext
        scope.launch { scrobbleJob(item, appContext, activeProfile(appContext), progress, "pause") }
    }

    /** Marks the item being played (progress 0) without waiting for the player. */
    fun scrobbleStartInBackground(context: Context, contentId: TrackingMediaItem) = startPlayback(context, contentId, 0f)

    /** Marks the item watched (a stop at 100 %) in the background. */
    fun scrobbleStopInBackground(context: Context, contentId: TrackingMediaItem) {
        val appContext = context.applicationContext
        scope.launch { scrobbleJob(contentId, appContext, activeProfile(appContext), 100f, "stop") }
    }

    /** Takes a watched mark back, on the services and in the cache. */
    fun clearWatchedInBackground(context: Context, item: TrackingMediaItem) {
        val appContext = context.applicationContext
        scope.launch { unwatchAction(appContext, activeProfile(appContext), item) }
    }

    fun markEpisodeWatched(context: Context, item: TrackingMediaItem, watched: Boolean = true) {
        if (watched) scrobbleStopInBackground(context, item) else clearWatchedInBackground(context, item)
    }

    fun markSeasonWatched(context: Context, target: TrackingMediaItem, season: Int, episodes: List<Int>, watched: Boolean) {
        for (number in episodes) {
            markEpisodeWatched(context, target.copy(isEpisode = true, season = season, episode = number), watched)
        }
    }

    /** Adds a title to the watchlist (added) or takes it off. */
    fun scrobbleItem(
        context: Context,
        type: String,
        name: String,
        year: Int?,
        tmdbId: Int?,
        imdbId: String?,
        added: Boolean,
        poster: String? = null,
        mainPoster: String? = null,
        addonBaseUrl: String? = null,
    ) {
        val appContext = context.applicationContext
        val isTv = type.equals("series", true) || type.equals("show", true) || type.equals("tv", true)
        val item = TrackingMediaItem(false, name, year, imdbId, tmdbId, null, null, null)
        scope.launch {
            syncWatchlist(appContext, activeProfile(appContext), added, item, isTv, null, name, null, addonBaseUrl.orEmpty(), imdbId.orEmpty())
        }
    }

    /** Marks a whole title watched (completed) or not watched. */
    fun scrobbleItemWithDefaults(
        context: Context,
        type: String,
        name: String,
        year: Int?,
        tmdbId: Int?,
        imdbId: String?,
        completed: Boolean,
        imageUrl: String? = null,
        backdropUrl: String? = null,
    ) {
        val item = TrackingMediaItem(false, name, year, imdbId, tmdbId, null, null, null)
        if (type.equals("movie", true)) {
            if (completed) scrobbleStopInBackground(context, item) else clearWatchedInBackground(context, item)
        } else {
            val appContext = context.applicationContext
            scope.launch {
                syncWithDefaults(appContext, activeProfile(appContext), if (completed) "history" else "unwatch", item.copy(isEpisode = true), "show")
            }
        }
    }

    /** The MDBList ratings of an IMDb title for the active profile; null without MDBList. */
    suspend fun loadProfileItems(context: Context, id: String): MdbListRatingsSummary? =
        fetchRatings(id, context, activeProfile(context))
}
