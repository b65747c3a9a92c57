/*
 * Fetches a user's watch history, watchlist, hidden shows and paused playback. Each fetcher reads
 * either from TraktApi endpoints or, when useStoredPipeline is set, from paged "buckets" served by
 * a SimklClient. Every fetcher loops pages up to a fixed cap and parses each item with the shared
 * JSON helpers below, which turn bad values into null or 0 instead of throwing. Results are
 * written into caller-supplied maps or returned as lists, and null or false means a page failed.
 * Background syncs are launched on one shared IO scope, and two shared concurrent maps hold a
 * Mutex per session token and a general cache.
 */
package app.tracking

import android.content.Context
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/**
 * Orchestrates full Trakt sync.
 */
object TraktSync {

    /**
     * SupervisorJob keeps one failed sync coroutine from cancelling the scope, so later launches
     * still run. The IO dispatcher suits the network calls made inside TraktSyncRunner.run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Returns the live shared map itself, so anything a caller writes is seen by every other
     * caller.
     */
    fun getCache(): ConcurrentHashMap<String, Any> = cache

    /**
     * computeIfAbsent is atomic on ConcurrentHashMap, so two concurrent callers with the same
     * token receive the same Mutex. No shown code removes an entry.
     */
    fun getOrCreateSessionStore(sessionToken: String): Mutex =
        sessionStores.computeIfAbsent(sessionToken) { Mutex() }

    /**
     * Fire-and-forget: the coroutine is launched on the shared scope and the runner's result is
     * discarded. Only the application context is captured, so the launched work never holds the
     * caller's Context. abort is passed in the position syncTraktData fills with force.
     */
    operator fun invoke(context: Context, sessionToken: String, abort: Boolean) {
        val appContext = context.applicationContext
        scope.launch { TraktSyncRunner.run(appContext, sessionToken, abort) }
    }

    /** Starts a sync of the profile in the background; force (or hydrate, after pairing) skips the cached status. */
    fun startSync(context: Context, profileName: String, force: Boolean = false, hydrate: Boolean = false) =
        invoke(context, profileName, force || hydrate)

    /**
     * Runs a sync of the profile now and reports how it went (ok, or the reason it was refused).
     * Images always come with the pulled items, so includeImages changes nothing.
     */
    suspend fun syncTraktData(context: Context, profileName: String, includeImages: Boolean): SyncResult =
        TraktSyncRunner.run(context.applicationContext, profileName, force = true)

    fun normalizeImageUrl(raw: String?): String? {
        val input = raw?.trim().orEmpty()
        if (input.isEmpty()) return null
        if (input.length > 512) return null
        return when {
            input.startsWith("https://", ignoreCase = true) -> input
            input.startsWith("http://", ignoreCase = true) -> "https://" + input.substringAfter("://", input)
            input.startsWith("//") -> "https:$input"
            else -> "https://$input"
        }
    }

    /**
     * Any JSON primitive is read through asString, so a number 42 gives "42" and a boolean gives
     * "true". Objects, arrays, JSON null and blank strings give null.
     */
    fun getState(element: JsonElement): String? {
        return if (!element.isJsonPrimitive || element.isJsonNull) null
        else element.asString.takeIf { it.isNotBlank() }
    }

    /**
     * A missing key and any value getState rejects both give null, so callers only need one null
     * check.
     */
    fun getString(obj: JsonObject, key: String): String? {
        val element = obj.get(key) ?: return null
        return getState(element)
    }

    /**
     * Reports a change when forced, when a refetch was requested, or when the two activity
     * timestamps differ as strings. Two nulls count as unchanged. null against a value counts as
     * changed.
     */
    fun getChanged(
        activitiesAt: String?,
        cachedAt: String?,
        force: Boolean,
        refetched: Boolean,
    ): Boolean {
        return force || refetched || activitiesAt != cachedAt
    }

    /**
     * Gson's asInt truncates a JSON number, so 3.7 gives 3. A string such as "3.7" or "abc", or a
     * boolean, makes asInt throw, and the catch turns that into null.
     */
    fun toInt(element: JsonElement): Int? {
        return try {
            if (!element.isJsonPrimitive || element.isJsonNull) null
            else element.asInt
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Reads key as an Int, despite the name. A missing key, a non-primitive value or an unparsable
     * value gives null, exactly as toInt does.
     */
    fun getObj(obj: JsonObject, key: String): Int? {
        return try {
            val element = obj.get(key)
            if (element == null || !element.isJsonPrimitive || element.isJsonNull) null
            else element.asInt
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Only an explicit false counts. For example, enabled with synced == null gives false, and any
     * forced run gives false.
     */
    fun getShouldRefetch(enabled: Boolean, synced: Boolean?, force: Boolean): Boolean {
        return !force && enabled && synced == false
    }

    /**
     * Builds a TraktActivitiesState from the nested activities object. Timestamps are read from
     * the "movies", "episodes", "shows" and "watchlist" sub-objects. Note that the local named
     * shows holds "episodes" and perPause holds "shows". A missing sub-object leaves all of its
     * fields null.
     */
    fun startSync(obj: JsonObject): TraktActivitiesState {
        val movies = obj.getAsJsonObject("movies")
        val shows = obj.getAsJsonObject("episodes")
        val perPause = obj.getAsJsonObject("shows")
        val eobj = obj.getAsJsonObject("watchlist")
        return TraktActivitiesState(
            moviesWatchedAt = movies?.let { getString(it, "watched_at") },
            episodesWatchedAt = shows?.let { getString(it, "watched_at") },
            moviesPausedAt = movies?.let { getString(it, "paused_at") },
            episodesPausedAt = shows?.let { getString(it, "paused_at") },
            moviesWatchlistedAt = movies?.let { getString(it, "watchlisted_at") },
            showsWatchlistedAt = perPause?.let { getString(it, "watchlisted_at") },
            showsHiddenAt = perPause?.let { getString(it, "hidden_at") },
            watchlistUpdatedAt = eobj?.let { getString(it, "updated_at") },
        )
    }

    /**
     * Yields the same TraktActivitiesState shape from a flat object whose keys are the property
     * names. This lets a stored copy be compared field by field with a freshly parsed one.
     */
    fun readStoredState(obj: JsonObject): TraktActivitiesState {
        return TraktActivitiesState(
            moviesWatchedAt = getString(obj, "moviesWatchedAt"),
            episodesWatchedAt = getString(obj, "episodesWatchedAt"),
            moviesPausedAt = getString(obj, "moviesPausedAt"),
            episodesPausedAt = getString(obj, "episodesPausedAt"),
            moviesWatchlistedAt = getString(obj, "moviesWatchlistedAt"),
            showsWatchlistedAt = getString(obj, "showsWatchlistedAt"),
            showsHiddenAt = getString(obj, "showsHiddenAt"),
            watchlistUpdatedAt = getString(obj, "watchlistUpdatedAt"),
        )
    }

    /**
     * Parses an ISO-8601 instant to epoch seconds. Null, blank or unparsable input gives 0, which
     * the max merges below treat as older than any real time.
     */
    fun getJson(json: String?): Long {
        if (json.isNullOrBlank()) return 0L
        return try {
            Instant.parse(json).epochSecond
        } catch (_: Throwable) {
            0L
        }
    }

    /**
     * Keyed by session token. Entries are added by getOrCreateSessionStore.
     */
    private val sessionStores = ConcurrentHashMap<String, Mutex>()

    /**
     * Values are untyped, so readers must cast to whatever type the writer stored.
     */
    private val cache = ConcurrentHashMap<String, Any>()

    /**
     * Unlike toInt, a failure gives 0 rather than null. For example, "abc" gives 0L, which callers
     * read as an unknown time.
     */
    fun toLong(element: JsonElement): Long {
        return try {
            if (!element.isJsonPrimitive || element.isJsonNull) 0L
            else element.asLong
        } catch (_: Throwable) {
            0L
        }
    }

    /**
     * Expects items shaped {show:{ids:{imdb,tmdb}}}. Non-objects and items without show.ids are
     * skipped. An IMDb id is kept only if TraktSyncCache.normalizeImdb returns non-null, and a
     * TMDB id only if it is positive. Adding into sets collapses duplicates across pages.
     */
    fun collectShowIds(array: JsonArray, outImdb: HashSet<String>, outTmdb: HashSet<Int>) {
        for (element in array) {
            if (!element.isJsonObject) continue
            val item = element.asJsonObject
            val ids = item.getAsJsonObject("show")?.getAsJsonObject("ids") ?: continue
            val imdb = TraktSyncCache.normalizeImdb(getString(ids, "imdb"))
            if (imdb != null) {
                outImdb.add(imdb)
            }
            val tmdb = getObj(ids, "tmdb")?.takeIf { it > 0 }
            if (tmdb != null) {
                outTmdb.add(tmdb)
            }
        }
    }

    /**
     * Collects hidden shows by IMDb and TMDB id across at most 5 pages. Any failed page returns
     * null, discarding everything gathered so far. The stored path reads items as [imdb, tmdb]
     * arrays. The direct path reads 100 shows per page and then appends one page of up to 250
     * dropped shows.
     */
    suspend fun fetchHiddenShows(
        appContext: Context,
        sessionToken: String,
        useStoredPipeline: Boolean,
        client: SimklClient?,
    ): Pair<HashSet<String>, HashSet<Int>>? {
        val hiddenImdb = HashSet<String>()
        val hiddenTmdb = HashSet<Int>()
        for (page in 1..5) {
            if (useStoredPipeline) {
                // client must be non-null whenever useStoredPipeline is true; the !! throws
                // otherwise. A null pull result aborts the whole fetch.
                val result = client!!.pullBucket("hidden", page) ?: return null
                // A missing "status" gives null, which is not "ok", so the fetch returns null.
                if (result.get("status")?.asString != "ok") return null
                val items = result.getAsJsonArray("items") ?: JsonArray()
                for (item in items) {
                    if (!item.isJsonArray) continue
                    val entry = item.asJsonArray
                    if (entry.size() < 2) continue
                    val imdb = TraktSyncCache.normalizeImdb(getState(entry.get(0)))
                    if (imdb != null) {
                        hiddenImdb.add(imdb)
                    }
                    val tmdb = toInt(entry.get(1))?.takeIf { it > 0 }
                    if (tmdb != null) {
                        hiddenTmdb.add(tmdb)
                    }
                }
                // Paging rule: keep going while this page is below pageCount and returned items. A
                // missing pageCount counts as 1, so the loop stops after the first page. For
                // example, with pageCount 3 it reads pages 1 to 3 and returns on page 3, or
                // returns early on an empty page.
                if (page < (result.get("pageCount")?.asInt ?: 1) && items.size() != 0) continue
                return Pair(hiddenImdb, hiddenTmdb)
            } else {
                val response = TraktApi.request(
                    appContext,
                    sessionToken,
                    "users/hidden/progress_watched?type=show&page=$page&limit=100",
                ) ?: return null
                if (response.code !in 200..299) return null
                if (!response.body.isJsonArray) return null
                val array = response.body.asJsonArray
                collectShowIds(array, hiddenImdb, hiddenTmdb)
                // Same paging rule, using the page count the API response reports.
                if (page < response.pageCount && array.size() != 0) continue
                // Shows marked as dropped count as hidden too; failures here are ignored.
                runCatching {
                    val dropped = TraktApi.request(
                        appContext,
                        sessionToken,
                        "users/hidden/dropped?type=show&page=1&limit=250",
                    ) ?: return@runCatching
                    if (dropped.code in 200..299 && dropped.body.isJsonArray) {
                        collectShowIds(dropped.body.asJsonArray, hiddenImdb, hiddenTmdb)
                    }
                }
                return Pair(hiddenImdb, hiddenTmdb)
            }
        }
        // Reached only when five pages were all full and more remained. Whatever was gathered
        // through page 5 is returned.
        return Pair(hiddenImdb, hiddenTmdb)
    }

    /**
     * Fills two caller-owned maps, one keyed by normalized IMDb id and one by TMDB id, with each
     * movie's latest watch time in epoch seconds. The stored path reads items as [imdb, tmdb,
     * time] arrays. The direct path reads last_watched_at from up to 20 pages of 250. A failed
     * page returns false, but entries from earlier pages stay in the maps.
     */
    suspend fun syncWatchedMovies(
        appContext: Context,
        sessionToken: String,
        useStoredPipeline: Boolean,
        client: SimklClient?,
        watchedMovies: HashMap<String, Long>,
        watchedMoviesById: HashMap<Int, Long>,
    ): Boolean {
        for (page in 1..20) {
            if (useStoredPipeline) {
                val result = client!!.pullBucket("movies", page) ?: return false
                if (result.get("status")?.asString != "ok") return false
                val items = result.getAsJsonArray("items") ?: JsonArray()
                for (item in items) {
                    if (!item.isJsonArray) continue
                    val entry = item.asJsonArray
                    if (entry.size() < 3) continue
                    val imdb = TraktSyncCache.normalizeImdb(getState(entry.get(0)))
                    val tmdb = toInt(entry.get(1))?.takeIf { it > 0 }
                    val watchedAt = toLong(entry.get(2))
                    if (imdb != null) {
                        // Math.max keeps the latest time when the same movie appears twice. For
                        // example, a stored 100 against a new 50 stays 100, and an unknown time of
                        // 0 never replaces a real one.
                        watchedMovies[imdb] = Math.max(watchedAt, watchedMovies[imdb] ?: 0L)
                    }
                    if (tmdb != null) {
                        watchedMoviesById[tmdb] = Math.max(watchedAt, watchedMoviesById[tmdb] ?: 0L)
                    }
                }
                if (page < (result.get("pageCount")?.asInt ?: 1) && items.size() != 0) continue
                return true
            } else {
                val result = TraktApi.request(
                    appContext,
                    sessionToken,
                    "sync/watched/movies?page=$page&limit=250",
                ) ?: return false
                if (result.code !in 200..299) return false
                if (!result.body.isJsonArray) return false
                val array = result.body.asJsonArray
                for (element in array) {
                    if (!element.isJsonObject) continue
                    val item = element.asJsonObject
                    val ids = item.getAsJsonObject("movie")?.getAsJsonObject("ids") ?: continue
                    val imdb = TraktSyncCache.normalizeImdb(getString(ids, "imdb"))
                    val tmdb = getObj(ids, "tmdb")?.takeIf { it > 0 }
                    val watchedAt = getJson(getString(item, "last_watched_at"))
                    if (imdb != null) {
                        watchedMovies[imdb] = Math.max(watchedAt, watchedMovies[imdb] ?: 0L)
                    }
                    if (tmdb != null) {
                        watchedMoviesById[tmdb] = Math.max(watchedAt, watchedMoviesById[tmdb] ?: 0L)
                    }
                }
                if (page < result.pageCount && array.size() != 0) continue
                return true
            }
        }
        // Reached only after 20 full pages. Anything beyond them is not read.
        return true
    }

    /**
     * Fills show → season → episode → latest watch time maps, keyed by IMDb id and by TMDB id. It
     * also records TMDB→IMDb pairs in watchedShowsById when a show has both ids. The stored path
     * reads [imdb, tmdb, [[season, [[episode, time], …]], …]]. Season numbers of 0 or more and
     * episode numbers above 0 are kept. At most 15 pages are read, and a failure returns false
     * with earlier pages already merged.
     */
    suspend fun syncWatchedShows(
        appContext: Context,
        sessionToken: String,
        useStoredPipeline: Boolean,
        client: SimklClient?,
        watchedEpisodes: HashMap<String, MutableMap<Int, MutableMap<Int, Long>>>,
        watchedEpisodesById: HashMap<Int, MutableMap<Int, MutableMap<Int, Long>>>,
        watchedShowsById: HashMap<Int, String>,
    ): Boolean {
        for (page in 1..15) {
            if (useStoredPipeline) {
                val result = client!!.pullBucket("shows", page) ?: return false
                if (result.get("status")?.asString != "ok") return false
                val items = result.getAsJsonArray("items") ?: JsonArray()
                for (item in items) {
                    if (!item.isJsonArray) continue
                    val showAsArray = item.asJsonArray
                    if (showAsArray.size() < 3) continue
                    val imdb = TraktSyncCache.normalizeImdb(getState(showAsArray.get(0)))
                    val tmdb = toInt(showAsArray.get(1))?.takeIf { it > 0 }
                    // A show with at least one usable id is kept, and its episodes go only into
                    // the map or maps whose id it has.
                    if (imdb == null && tmdb == null) continue
                    if (imdb != null && tmdb != null) {
                        watchedShowsById[tmdb] = imdb
                    }
                    // The takeIf isJsonArray check keeps asJsonArray from throwing on a non-array
                    // slot. A show whose third element is not an array is skipped.
                    val seasonList = showAsArray.get(2).takeIf { it.isJsonArray }?.asJsonArray ?: continue
                    for (seasonElement in seasonList) {
                        if (!seasonElement.isJsonArray) continue
                        val seasonEntry = seasonElement.asJsonArray
                        if (seasonEntry.size() < 2) continue
                        val seasonNumber = toInt(seasonEntry.get(0))?.takeIf { it >= 0 } ?: continue
                        val episodes = seasonEntry.get(1).takeIf { it.isJsonArray }?.asJsonArray ?: continue
                        for (episodeElement in episodes) {
                            if (!episodeElement.isJsonArray) continue
                            val episodeData = episodeElement.asJsonArray
                            if (episodeData.size() < 2) continue
                            val epNum = toInt(episodeData.get(0))?.takeIf { it > 0 } ?: continue
                            val epWatchedAt = toLong(episodeData.get(1))
                            if (imdb != null) {
                                // getOrPut creates the season and episode maps on first sight.
                                // LinkedHashMap keeps them in the order they were first met.
                                val seasons = watchedEpisodes.getOrPut(imdb) { LinkedHashMap() }
                                val episodeTimes = seasons.getOrPut(seasonNumber) { LinkedHashMap() }
                                episodeTimes[epNum] = Math.max(epWatchedAt, episodeTimes[epNum] ?: 0L)
                            }
                            if (tmdb != null) {
                                val seasons = watchedEpisodesById.getOrPut(tmdb) { LinkedHashMap() }
                                val episodeTimes = seasons.getOrPut(seasonNumber) { LinkedHashMap() }
                                episodeTimes[epNum] = Math.max(epWatchedAt, episodeTimes[epNum] ?: 0L)
                            }
                        }
                    }
                }
                if (page < (result.get("pageCount")?.asInt ?: 1) && items.size() != 0) continue
                return true
            } else {
                val result = TraktApi.request(
                    appContext,
                    sessionToken,
                    "sync/watched/shows?extended=progress&page=$page&limit=250",
                ) ?: return false
                if (result.code !in 200..299) return false
                if (!result.body.isJsonArray) return false
                val array = result.body.asJsonArray
                for (element in array) {
                    if (!element.isJsonObject) continue
                    val item = element.asJsonObject
                    val ids = item.getAsJsonObject("show")?.getAsJsonObject("ids") ?: continue
                    val imdb = TraktSyncCache.normalizeImdb(getString(ids, "imdb"))
                    val tmdb = getObj(ids, "tmdb")?.takeIf { it > 0 }
                    if (imdb == null && tmdb == null) continue
                    if (imdb != null && tmdb != null) {
                        watchedShowsById[tmdb] = imdb
                    }
                    // A missing or unparsable reset_at gives 0, which disables the filter below.
                    val resetAt = getJson(getString(item, "reset_at"))
                    val seasonList = item.getAsJsonArray("seasons") ?: continue
                    for (seasonElement in seasonList) {
                        if (!seasonElement.isJsonObject) continue
                        val season = seasonElement.asJsonObject
                        val seasonNumber = getObj(season, "number")?.takeIf { it >= 0 } ?: continue
                        val episodes = season.getAsJsonArray("episodes") ?: continue
                        for (episodeElement in episodes) {
                            if (!episodeElement.isJsonObject) continue
                            val episode = episodeElement.asJsonObject
                            val epNum = getObj(episode, "number")?.takeIf { it > 0 } ?: continue
                            val epWatchedAt = getJson(getString(episode, "last_watched_at"))
                            // Views from before the show's progress reset no longer count.
                            if (resetAt > 0L && epWatchedAt < resetAt) continue
                            if (imdb != null) {
                                val seasons = watchedEpisodes.getOrPut(imdb) { LinkedHashMap() }
                                val episodeTimes = seasons.getOrPut(seasonNumber) { LinkedHashMap() }
                                episodeTimes[epNum] = Math.max(epWatchedAt, episodeTimes[epNum] ?: 0L)
                            }
                            if (tmdb != null) {
                                val seasons = watchedEpisodesById.getOrPut(tmdb) { LinkedHashMap() }
                                val episodeTimes = seasons.getOrPut(seasonNumber) { LinkedHashMap() }
                                episodeTimes[epNum] = Math.max(epWatchedAt, episodeTimes[epNum] ?: 0L)
                            }
                        }
                    }
                }
                if (page < result.pageCount && array.size() != 0) continue
                return true
            }
        }
        return true
    }

    /**
     * Gathers watchlist entries over at most 5 pages, appending each page in order. Any failed
     * page returns null, discarding earlier pages. Types are mapped to "series" or "movie". On the
     * stored path any type other than "series" or "show" becomes "movie". On the direct path,
     * types other than "movie" and "show" are skipped.
     */
    suspend fun syncWatchlist(
        appContext: Context,
        sessionToken: String,
        useStoredPipeline: Boolean,
        client: SimklClient?,
    ): List<TraktWatchlistEntry>? {
        val result = ArrayList<TraktWatchlistEntry>()
        for (index in 1..5) {
            if (useStoredPipeline) {
                val activity = client!!.pullBucket("watchlist", index) ?: return null
                if (activity.get("status")?.asString != "ok") return null
                val activityItems = activity.getAsJsonArray("items") ?: JsonArray()
                val pageEntries = ArrayList<TraktWatchlistEntry>()
                for (element in activityItems) {
                    if (!element.isJsonObject) continue
                    val obj = element.asJsonObject
                    // An entry needs both a type and a title. Year, ids and images may be missing.
                    val type = getString(obj, "type") ?: continue
                    val title = getString(obj, "title") ?: continue
                    val mappedType = when (type) {
                        "series", "show" -> "series"
                        else -> "movie"
                    }
                    pageEntries.add(
                        TraktWatchlistEntry(
                            mappedType,
                            obj.get("listedAt")?.let { toLong(it) } ?: 0L,
                            title,
                            getObj(obj, "year"),
                            TraktSyncCache.normalizeImdb(getString(obj, "imdb")),
                            getObj(obj, "tmdb")?.takeIf { it > 0 },
                            normalizeImageUrl(getString(obj, "poster")),
                            normalizeImageUrl(getString(obj, "backdrop")),
                        )
                    )
                }
                result.addAll(pageEntries)
                if (index < (activity.get("pageCount")?.asInt ?: 1) && activityItems.size() != 0) continue
                return result
            } else {
                val response = TraktApi.request(
                    appContext,
                    sessionToken,
                    "sync/watchlist?extended=images&page=$index&limit=100",
                ) ?: return null
                if (response.code !in 200..299) return null
                if (!response.body.isJsonArray) return null
                val activityItems = response.body.asJsonArray
                val pageEntries = ArrayList<TraktWatchlistEntry>()
                for (element in activityItems) {
                    if (!element.isJsonObject) continue
                    val obj = element.asJsonObject
                    val type = getString(obj, "type") ?: continue
                    if (type != "movie" && type != "show") continue
                    // The direct API nests the item under a key equal to its type, so "movie"
                    // reads obj.movie and "show" reads obj.show.
                    val payload = obj.getAsJsonObject(type) ?: continue
                    val ids = payload.getAsJsonObject("ids") ?: continue
                    val title = getString(payload, "title") ?: continue
                    val images = payload.getAsJsonObject("images")
                    // The poster comes from the "poster" array. The backdrop prefers "fanart" and
                    // falls back to "banner", each through pickImageUrl.
                    pageEntries.add(
                        TraktWatchlistEntry(
                            if (type == "show") "series" else "movie",
                            getJson(getString(obj, "listed_at")),
                            title,
                            getObj(payload, "year"),
                            TraktSyncCache.normalizeImdb(getString(ids, "imdb")),
                            getObj(ids, "tmdb")?.takeIf { it > 0 },
                            pickImageUrl(images, "poster"),
                            pickImageUrl(images, "fanart") ?: pickImageUrl(images, "banner"),
                        )
                    )
                }
                result.addAll(pageEntries)
                if (index < response.pageCount && activityItems.size() != 0) continue
                return result
            }
        }
        return result
    }

    /**
     * Reads a single page of paused playback with no paging loop, returning null if that page
     * fails. Entries without a positive id are dropped. The stored path reads flat objects whose
     * fields map straight onto TraktPlaybackEntry. The direct path builds entries only for "movie"
     * and "episode" items.
     */
    suspend fun syncPlayback(
        appContext: Context,
        sessionToken: String,
        useStoredPipeline: Boolean,
        client: SimklClient?,
    ): List<TraktPlaybackEntry>? {
        val result = ArrayList<TraktPlaybackEntry>()
        if (useStoredPipeline) {
            val message = client!!.pullBucket("playback", 1) ?: return null
            if (message.get("status")?.asString != "ok") return null
            val data = message.getAsJsonArray("items") ?: JsonArray()
            for (element in data) {
                if (!element.isJsonObject) continue
                val obj = element.asJsonObject
                val id = obj.get("id")?.let { toLong(it) } ?: 0L
                if (id <= 0L) continue
                val type = getString(obj, "type") ?: continue
                val title = getString(obj, "title") ?: continue
                // Gson's asFloat throws on a non-numeric string or a JSON null, and the catch
                // turns that into 0f. A missing key also gives 0f.
                val progress = try {
                    obj.get("progress")?.asFloat ?: 0f
                } catch (_: Throwable) { 0f }
                result.add(
                    TraktPlaybackEntry(
                        id,
                        type,
                        progress,
                        obj.get("pausedAt")?.let { toLong(it) } ?: 0L,
                        title,
                        getObj(obj, "year"),
                        TraktSyncCache.normalizeImdb(getString(obj, "imdb")),
                        getObj(obj, "tmdb")?.takeIf { it > 0 },
                        getObj(obj, "season"),
                        getObj(obj, "episode"),
                        getString(obj, "epTitle"),
                        normalizeImageUrl(getString(obj, "poster")),
                        normalizeImageUrl(getString(obj, "backdrop")),
                        normalizeImageUrl(getString(obj, "thumb")),
                    )
                )
            }
            return result
        }
        val response = TraktApi.request(
            appContext,
            sessionToken,
            "sync/playback?extended=images&limit=100",
        ) ?: return null
        if (response.code !in 200..299) return null
        if (!response.body.isJsonArray) return null
        val data = response.body.asJsonArray
        for (element in data) {
            if (!element.isJsonObject) continue
            val obj = element.asJsonObject
            // id, type, progress and pausedAt are read before the id check. An id of 0 or less
            // then skips the item, whatever its other fields hold.
            val id = obj.get("id")?.let { toLong(it) } ?: 0L
            val type = getString(obj, "type") ?: continue
            val progress = try {
                obj.get("progress")?.asFloat ?: 0f
            } catch (_: Throwable) { 0f }
            val pausedAt = getJson(getString(obj, "paused_at"))
            if (id <= 0L) continue
            when (type) {
                "movie" -> {
                    val movie = obj.getAsJsonObject("movie") ?: continue
                    val ids = movie.getAsJsonObject("ids") ?: continue
                    val title = getString(movie, "title") ?: continue
                    val images = movie.getAsJsonObject("images")
                    // Movie entries leave season, episode and episode title null. The third image
                    // prefers "thumb" and falls back to "fanart".
                    result.add(
                        TraktPlaybackEntry(
                            id,
                            "movie",
                            progress,
                            pausedAt,
                            title,
                            getObj(movie, "year"),
                            TraktSyncCache.normalizeImdb(getString(ids, "imdb")),
                            getObj(ids, "tmdb")?.takeIf { it > 0 },
                            null,
                            null,
                            null,
                            pickImageUrl(images, "poster"),
                            pickImageUrl(images, "fanart") ?: pickImageUrl(images, "banner"),
                            pickImageUrl(images, "thumb") ?: pickImageUrl(images, "fanart"),
                        )
                    )
                }
                "episode" -> {
                    val show = obj.getAsJsonObject("show") ?: continue
                    val episode = obj.getAsJsonObject("episode") ?: continue
                    val ids = show.getAsJsonObject("ids") ?: continue
                    val title = getString(show, "title") ?: continue
                    // An episode needs both a season and a number. Unlike the watched-shows sync,
                    // neither is range-checked here.
                    val season = getObj(episode, "season") ?: continue
                    val number = getObj(episode, "number") ?: continue
                    val showImages = show.getAsJsonObject("images")
                    val episodeImages = episode.getAsJsonObject("images")
                    // The third image tries the episode screenshot first, then the show thumb,
                    // then the show fanart.
                    result.add(
                        TraktPlaybackEntry(
                            id,
                            "episode",
                            progress,
                            pausedAt,
                            title,
                            getObj(show, "year"),
                            TraktSyncCache.normalizeImdb(getString(ids, "imdb")),
                            getObj(ids, "tmdb")?.takeIf { it > 0 },
                            season,
                            number,
                            getString(episode, "title"),
                            pickImageUrl(showImages, "poster"),
                            pickImageUrl(showImages, "fanart") ?: pickImageUrl(showImages, "banner"),
                            pickImageUrl(episodeImages, "screenshot")
                                ?: pickImageUrl(showImages, "thumb")
                                ?: pickImageUrl(showImages, "fanart"),
                        )
                    )
                }
                else -> {}
            }
        }
        return result
    }

    /**
     * Walks the array of candidate URLs under key and returns the first one normalizeImageUrl
     * accepts. Blank values, non-primitive values and values over 512 characters are skipped. A
     * null images object, a missing key or no acceptable element gives null.
     */
    fun pickImageUrl(images: JsonObject?, key: String): String? {
        val array = images?.getAsJsonArray(key) ?: return null
        for (element in array) {
            val raw = normalizeImageUrl(getState(element))
            if (raw != null) return raw
        }
        return null
    }
}
