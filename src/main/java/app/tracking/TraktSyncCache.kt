/*
 * Keeps one Trakt sync snapshot per account and profile, both in memory and as a JSON file under
 * the app's files directory. The snapshot holds watch history, paused playback, the watchlist,
 * hidden shows and local overrides. Reads go through loadState, which returns only what stateCache
 * already holds, so ensureLoaded (or any update, which calls it) must run before reads see the
 * file. Writes go through updateState: under a per-key lock it transforms the cached Snapshot,
 * writes a temp file, renames it over the state file and optionally notifies listeners. Watched
 * status compares watch timestamps with unwatched overrides stored under mi:, mt:, ei: and et:
 * keys.
 */
package app.tracking

import android.content.Context
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.security.MessageDigest
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicLong
import tv.mitalin.iptv.data.AccountSessionStore

/**
 * A single process-wide holder; every piece of state is keyed by the hash from getFileKey, so
 * different accounts and profiles never share a snapshot.
 */
object TraktSyncCache {

    /**
     * The folder under filesDir that holds one <key>.json file per profile.
     */
    private const val STATE_DIR_NAME = "trakt_sync_v1"

    /**
     * The loaded snapshot for each file key; a key that is absent reads as an empty Snapshot.
     */
    private val stateCache = ConcurrentHashMap<String, Snapshot>()
    /**
     * Keys whose file has already been read; ensureLoaded skips the disk while a key is present
     * here.
     */
    private val loadedKeys = ConcurrentHashMap<String, Boolean>()
    /**
     * One monitor object per file key, so loads, writes, clears and renames of the same profile
     * run one at a time while different profiles do not block each other.
     */
    private val keyLocks = ConcurrentHashMap<String, Any>()
    /**
     * Maps the composite account|profile string to its hashed key, so each name is hashed once per
     * process until clearMemory.
     */
    private val fileKeyHashes = ConcurrentHashMap<String, String>()
    /**
     * Cap for the dismissal map; once it is passed, trimToLimit keeps only the newest dismissals.
     */
    private const val MAX_DISMISSED_PLAYBACK_IDS = 500
    /**
     * Callbacks run by notifyListeners; the copy-on-write set lets a callback add or remove
     * listeners while the set is being iterated.
     */
    val listeners = CopyOnWriteArraySet<() -> Unit>()
    /**
     * Bumped before every notification, so a screen can compare a saved value to tell whether
     * anything changed since its last read.
     */
    val version = AtomicLong(0L)

    fun getActivities(context: Context, profileName: String): TraktActivitiesState {
        return loadState(context, profileName).activities
    }

    fun getLastCheckedAtMs(context: Context, profileName: String): Long {
        return loadState(context, profileName).lastCheckedAtMs
    }

    fun isCompletelyWatched(context: Context, profileName: String): Boolean {
        // True only when both episode maps hold shows and no TMDB-to-IMDb show mapping is stored;
        // movies are not consulted.
        val s = loadState(context, profileName)
        return s.episodesByShowImdb.isNotEmpty() &&
            s.episodesByShowTmdb.isNotEmpty() &&
            s.showTmdbToImdb.isEmpty()
    }

    fun getStats(context: Context, profileName: String): TraktSyncSummary {
        val s = loadState(context, profileName)
        val imdb = s.episodesByShowImdb
        val tmdb = s.episodesByShowTmdb
        val map = s.showTmdbToImdb

        // A show present in both maps is counted once: every IMDb-keyed show counts, and a
        // TMDB-keyed show counts only when showTmdbToImdb has no entry for its id.
        var episodeMarkers = 0
        if (imdb.isEmpty()) {
            tmdb.values.forEach { seasons -> seasons.values.forEach { eps -> episodeMarkers += eps.size } }
        } else {
            imdb.values.forEach { seasons -> seasons.values.forEach { eps -> episodeMarkers += eps.size } }
            // Example: an IMDb show with 10 episodes, a TMDB show 42 mapped to it (10 episodes)
            // and an unmapped TMDB show 7 (3 episodes) give 13 episodes and 2 shows.
            val coveredByImdb = map.keys
            tmdb.forEach { (tmdbId, seasons) ->
                if (tmdbId !in coveredByImdb) {
                    seasons.values.forEach { eps -> episodeMarkers += eps.size }
                }
            }
        }

        val showCount = if (imdb.isEmpty()) tmdb.size else {
            val coveredByImdb = map.keys
            imdb.size + tmdb.keys.count { it !in coveredByImdb }
        }
        // Movies use the larger of the two map sizes rather than their sum, and the paused and
        // watchlist counts come from the filtered lists, not the raw stored ones.
        return TraktSyncSummary(
            movies = maxOf(s.moviesByImdb.size, s.moviesByTmdb.size),
            shows = showCount,
            episodes = episodeMarkers,
            paused = getPlaybackItems(context, profileName).size,
            watchlist = getWatchlistItems(context, profileName).size,
            lastSyncedAtMs = s.lastSyncedAtMs,
        )
    }

    fun removeListener(listener: () -> Unit) { listeners.remove(listener) }

    /** Drops every in-memory snapshot; the next read loads the state files again. */
    fun clearMemory() {
        stateCache.clear()
        loadedKeys.clear()
        fileKeyHashes.clear()
    }

    /** Tells open screens to reload, after the state files changed underneath them. */
    fun refresh() = notifyListeners()

    /** Applies a change made on this device (a watched mark, a watchlist change) and tells open screens. */
    fun applyUpdate(context: Context, profileName: String, transform: (Snapshot) -> Snapshot) =
        updateState(context, profileName, notify = true, transform = transform)

    /** A paused episode of the show (IMDb key, TMDB id or one of extraKeys) in the season. */
    internal fun matchesEpisode(entry: TraktPlaybackEntry, imdbId: String?, tmdbId: Int?, season: Int, extraKeys: Set<String>): Boolean {
        if (entry.type != "episode" || entry.season != season) return false
        // extraKeys are compared only against the entry's IMDb id, never its TMDB id.
        return (imdbId != null && entry.imdbId == imdbId) ||
            (tmdbId != null && tmdbId > 0 && entry.tmdbId == tmdbId) ||
            (entry.imdbId != null && entry.imdbId in extraKeys)
    }

    /** A paused episode of the show whose season and episode are in [seasonMap]. */
    internal fun showMatches(entry: TraktPlaybackEntry, imdbId: String?, tmdbId: Int?, seasonMap: Map<Int, List<Int>>): Boolean {
        if (entry.type != "episode") return false
        // A TMDB id of 0 or below never counts as a match, so an unknown id cannot pair with
        // entries that lack one.
        val sameShow = (imdbId != null && entry.imdbId == imdbId) || (tmdbId != null && tmdbId > 0 && entry.tmdbId == tmdbId)
        // An entry whose season is absent from seasonMap, or whose episode is not listed for that
        // season, does not match.
        return sameShow && seasonMap[entry.season]?.contains(entry.episode) == true
    }

    /** Takes back a watched mark made on this device when the services refused it. */
    fun removeOptimisticWatch(context: Context, profileName: String, tmdbId: Int?, season: Int?, episode: Int?) {
        // Time is in Unix seconds, the unit the stored timestamps use.
        val nowSec = System.currentTimeMillis() / 1000L
        if (season != null && episode != null) {
            // An episode is undone through ProgressPutTransform. A movie is undone only when a
            // TMDB id is given, and then only its moviesByTmdb entry is removed, so an IMDb-keyed
            // watch of the same movie stays. With neither given, nothing happens.
            applyUpdate(context, profileName, ProgressPutTransform(null, tmdbId, season, episode, false, nowSec))
        } else if (tmdbId != null) {
            applyUpdate(context, profileName) { it.copy(moviesByTmdb = it.moviesByTmdb - tmdbId) }
        }
    }


    private fun notifyListeners() {
        // Incremented before any callback runs, so a listener that reads version already sees the
        // new value.
        version.incrementAndGet()
        // Each callback runs inside runCatching, so a listener that throws neither stops the
        // others nor reaches the caller.
        listeners.forEach { listener ->
            runCatching { listener() }
        }
    }

    fun clearProfile(context: Context, profileName: String) {
        // The hashed key stays in fileKeyHashes; only the snapshot, its loaded flag and its file
        // are removed.
        val key = getFileKey(context, profileName)
        synchronized(getLock(key)) {
            // After this, loadState returns an empty Snapshot, and the next ensureLoaded finds no
            // file and caches an empty one.
            stateCache.remove(key)
            loadedKeys.remove(key)
            runCatching { getStateFile(context, key).delete() }
        }
        notifyListeners()
    }

    fun renameProfile(context: Context, oldName: String, newName: String) {
        val oldKey = getFileKey(context, oldName)
        val newKey = getFileKey(context, newName)
        // Names that differ only in case or surrounding spaces hash to the same key, so there is
        // nothing to move.
        if (oldKey == newKey) return
        // Loading first puts the old profile's snapshot in memory, so it can be moved without
        // reading the file again.
        ensureLoaded(context, oldName)
        val cached = stateCache.remove(oldKey)
        loadedKeys.remove(oldKey)
        val oldF = getStateFile(context, oldKey)
        val newF = getStateFile(context, newKey)
        // The snapshot and the file both move under the new key's lock, so a concurrent
        // ensureLoaded for the new name finds loadedKeys already set and does not read the file.
        if (cached != null) {
            synchronized(getLock(newKey)) {
                stateCache[newKey] = cached
                loadedKeys[newKey] = true
                if (oldF.exists()) runCatching { oldF.renameTo(newF) }
            }
        }
        // Deleting the old file is a no-op when the rename above already moved it.
        synchronized(getLock(oldKey)) { runCatching { oldF.delete() } }
        notifyListeners()
    }

    internal fun normalizeImdb(imdbId: String?): String? {
        // Accepts only "tt" followed by digits, 4 to 16 characters in all: " TT1234 " becomes
        // "tt1234", while "tt", "tt12a" and "nm1234" give null.
        val v = imdbId?.trim()?.lowercase() ?: return null
        if (!v.startsWith("tt")) return null
        if (v.length < 4 || v.length > 16) return null
        if (v.substring(2).any { !it.isDigit() }) return null
        return v
    }

    fun getPlaybackItems(context: Context, profileName: String): List<TraktPlaybackEntry> {
        val s = loadState(context, profileName)
        if (s.playbackItems.isEmpty()) return emptyList()

        // An item shows only if it was paused after its last dismissal and its progress lies
        // strictly between 0 and 92. Dismissed at 500, an item paused at 400 stays hidden; a new
        // pause at 600 brings it back. A never-dismissed item still needs pausedAtUnix above 0.
        return s.playbackItems.filter { p ->
            val d = s.dismissedPlaybackIds[p.playbackId] ?: 0L
            p.pausedAtUnix > d && p.progress > 0f && p.progress < 92f
        }
    }

    fun getWatchlistItems(context: Context, profileName: String): List<TraktWatchlistEntry> {
        val s = loadState(context, profileName)
        if (s.watchlistItems.isEmpty()) return emptyList()

        return s.watchlistItems.filter { item ->
            val keys = buildWatchKeys(item.tmdbId, item.type, item.imdbId)
            val override = keys.mapNotNull { s.watchlistOverrides[it] }.maxByOrNull { it.tsUnix }
            // The newest override across the item's watch keys decides. For example, a removal
            // override at 100 hides an item listed at 50 but not one listed at 150, because a
            // listing newer than the override wins.
            override == null || override.tsUnix <= item.listedAtUnix || override.present
        }
    }

    fun isInWatchlist(
        context: Context,
        profileName: String,
        type: String,
        catalogId: String?,
        imdbId: String?,
        tmdbId: Int?,
    ): Boolean {
        val (imdb, tmdb) = resolveIds(tmdbId, catalogId, imdbId)
        if (imdb == null && tmdb == null) return false
        val s = loadState(context, profileName)
        // "series" and "show" in any case mean the same kind; every other type is treated as a
        // movie.
        val kind = if (type.equals("series", true) || type.equals("show", true)) "series" else "movie"
        // Only the first synced entry of that kind that matches either id is considered.
        val entry = s.watchlistItems.firstOrNull { item ->
            item.type == kind &&
                ((imdb != null && item.imdbId == imdb) || (tmdb != null && item.tmdbId == tmdb))
        }
        val override = buildWatchKeys(tmdb, kind, imdb).mapNotNull { s.watchlistOverrides[it] }.maxByOrNull { it.tsUnix }
        // A newer local add/remove wins over the synced entry.
        if (override != null && (entry == null || override.tsUnix > entry.listedAtUnix)) return override.present
        return entry != null
    }

    fun isShowHidden(
        context: Context,
        profileName: String,
        showCatalogId: String?,
        showImdbId: String?,
        showTmdbId: Int?,
    ): Boolean {
        val (imdb, tmdb) = resolveIds(showTmdbId, showCatalogId, showImdbId)
        if (imdb == null && tmdb == null) return false
        val s = loadState(context, profileName)
        if (imdb != null && imdb in s.hiddenShowImdb) return true
        if (tmdb != null && tmdb in s.hiddenShowTmdb) return true
        // Hidden status also carries across the stored TMDB-to-IMDb show mapping in both
        // directions: with tmdb 42 hidden and 42→tt1234 stored, a lookup by tt1234 alone is
        // hidden.
        val mappedImdb = tmdb?.let { s.showTmdbToImdb[it] }
        if (mappedImdb != null && mappedImdb in s.hiddenShowImdb) return true
        if (imdb != null && s.hiddenShowTmdb.isNotEmpty()) {
            // The reverse lookup scans the whole mapping and takes the first TMDB id mapped to
            // this IMDb id.
            val tmdbForImdb = s.showTmdbToImdb.entries.firstOrNull { it.value == imdb }?.key
            return tmdbForImdb != null && tmdbForImdb in s.hiddenShowTmdb
        }
        return false
    }

    fun getPendingKeys(context: Context, profileName: String): Set<String> {
        val s = loadState(context, profileName)
        // Returns the bare IMDb id or tmdb:<id>. Each map is checked only against its own override
        // key (mi:<imdb> or mt:<tmdb>), and a movie is left out when that override is at least as
        // new as its watch time.
        if (s.moviesByImdb.isEmpty() && s.moviesByTmdb.isEmpty()) return emptySet()

        val out = HashSet<String>(s.moviesByImdb.size + s.moviesByTmdb.size)
        for ((imdb, ts) in s.moviesByImdb) {
            val override = s.unwatchedOverrides["mi:$imdb"] ?: 0L
            if (ts > override) out.add(imdb)
        }
        for ((tmdb, ts) in s.moviesByTmdb) {
            val override = s.unwatchedOverrides["mt:$tmdb"] ?: 0L
            if (ts > override) out.add("tmdb:$tmdb")
        }
        return out
    }

    fun getPlaybackKeys(
        context: Context,
        profileName: String,
        showCatalogId: String?,
        showImdbId: String? = null,
        showTmdbId: Int? = null,
    ): Set<String> {
        val (imdb, tmdb) = resolveIds(showTmdbId, showCatalogId, showImdbId)
        if (imdb == null && tmdb == null) return emptySet()
        val s = loadState(context, profileName)
        // Keys are season_episode strings such as 2_5; the LinkedHashSet drops an episode found
        // under both ids and keeps first-seen order.
        val out = LinkedHashSet<String>()

        fun collectKeys(showImdb: String?, showTmdb: Int?, seasons: Map<Int, Map<Int, Long>>?) {
            if (seasons == null) return
            for ((season, episodes) in seasons) {
                for ((ep, ts) in episodes) {
                    // Returns the newest unwatched override across the episode's IMDb and TMDB
                    // keys, 0 when none is stored, and null only for an empty key list.
                    fun bestOverride(keys: List<String>): Long? {
                        var best: Long? = null
                        for (key in keys) {
                            val cand = s.unwatchedOverrides[key] ?: 0L
                            best = if (best == null) cand else maxOf(best, cand)
                        }
                        return best
                    }
                    val overrideUnwatched = bestOverride(buildEpisodeKeys(showImdb, showTmdb, season, ep))
                    // A watch counts only if it is strictly newer than that override, so a stored
                    // time of 0 never counts.
                    if (ts > (overrideUnwatched ?: 0L)) out.add("${season}_${ep}")
                }
            }
        }

        // Both ids are passed to each call, so the override keys cover the episode whichever map
        // held it.
        if (imdb != null) collectKeys(imdb, tmdb, s.episodesByShowImdb[imdb])
        if (tmdb != null) collectKeys(imdb, tmdb, s.episodesByShowTmdb[tmdb])
        return out
    }

    fun getEpisodeWatchedAt(
        context: Context,
        profileName: String,
        showCatalogId: String?,
        season: Int,
        episode: Int,
        showImdbId: String? = null,
        showTmdbId: Int? = null,
    ): Long {
        // Season 0 is allowed; episode numbers start at 1.
        if (season < 0 || episode <= 0) return 0L
        val (imdb, tmdb) = resolveIds(showTmdbId, showCatalogId, showImdbId)
        if (imdb == null && tmdb == null) return 0L
        val s = loadState(context, profileName)
        // A value of -1 marks a missing entry, so any real timestamp compares above it.
        val byImdb = imdb?.let { s.episodesByShowImdb[it]?.get(season)?.get(episode) } ?: -1L
        val byTmdb = tmdb?.let { s.episodesByShowTmdb[it]?.get(season)?.get(episode) } ?: -1L
        // The newer of the two watch times is used. With 100 via IMDb and 200 via TMDB the result
        // is 200; an unwatched override at 150 leaves it watched, while one at 250 makes the
        // method return 0.
        val watchTs = maxOf(byImdb, byTmdb)
        if (watchTs < 0L) return 0L
        val keys = buildEpisodeKeys(imdb, tmdb, season, episode)
        fun bestOverride(keys: List<String>): Long? {
            var best: Long? = null
            for (k in keys) {
                val cand = s.unwatchedOverrides[k] ?: 0L
                best = if (best == null) cand else maxOf(best, cand)
            }
            return best
        }
        val unwatchedTs = bestOverride(keys) ?: 0L
        if (watchTs <= unwatchedTs) return 0L
        return watchTs.coerceAtLeast(1L)
    }

    fun getLatestWatchedAt(
        context: Context,
        profileName: String,
        movieCatalogId: String?,
        imdbId: String? = null,
        tmdbId: Int? = null,
    ): Long {
        val (imdb, tmdb) = resolveIds(tmdbId, movieCatalogId, imdbId)
        if (imdb == null && tmdb == null) return 0L
        val s = loadState(context, profileName)
        // Follows the same rule as getEpisodeWatchedAt, using the mi:/mt: override keys from
        // buildMovieKeys.
        val byImdb = imdb?.let { s.moviesByImdb[it] } ?: -1L
        val byTmdb = tmdb?.let { s.moviesByTmdb[it] } ?: -1L
        val watchTs = maxOf(byImdb, byTmdb)
        if (watchTs < 0L) return 0L
        val keys = buildMovieKeys(imdb, tmdb)
        fun bestOverride(keys: List<String>): Long? {
            var best: Long? = null
            for (key in keys) {
                val cand = s.unwatchedOverrides[key] ?: 0L
                best = if (best == null) cand else maxOf(best, cand)
            }
            return best
        }
        val unwatchedTs = bestOverride(keys) ?: 0L
        if (watchTs <= unwatchedTs) return 0L
        return watchTs.coerceAtLeast(1L)
    }

    fun isWatched(
        context: Context,
        profileName: String,
        movieCatalogId: String?,
        movieImdbId: String? = null,
        movieTmdbId: Int? = null,
    ): Boolean {
        // Any positive time means watched, so a movie whose newest unwatched override is at least
        // as recent reads as unwatched.
        return getLatestWatchedAt(context, profileName, movieCatalogId, movieImdbId, movieTmdbId) > 0L
    }

    fun markCaughtUp(
        context: Context,
        profileName: String,
        catalogId: String,
        imdbId: String?,
        tmdbId: Int?,
        season: Int,
        episode: Int,
        nextEpisodeAirUnix: Long? = null,
    ) {
        val nowSec = System.currentTimeMillis() / 1000L
        // Markers last at most 7 days (604800 seconds) and end sooner if the next episode airs
        // first. At now 1000 with next air 5000 the result is 5000; a past or missing air time
        // leaves now + 604800.
        var earliest = nowSec + 7L * 24 * 60 * 60
        if (nextEpisodeAirUnix != null && nextEpisodeAirUnix > nowSec) {
            earliest = minOf(earliest, nextEpisodeAirUnix)
        }
        val resolved = mutableSetOf<String>()
        // One marker is written per usable source (catalog id, normalized IMDb id, tmdb:<id>), so
        // bestSeasonEpisode finds it under any of them.
        if (catalogId.isNotBlank()) resolved.add(buildKey(season, episode, catalogId))
        normalizeImdb(imdbId)?.let { resolved.add(buildKey(season, episode, it)) }
        if (tmdbId != null && tmdbId > 0) resolved.add(buildKey(season, episode, "tmdb:$tmdbId"))
        // Nothing is written when no id is usable.
        if (resolved.isEmpty()) return

        updateState(context, profileName) { state ->
            val updated = state.caughtUpShows.filterValues { it > nowSec }.toMutableMap()
            resolved.forEach { key -> updated[key] = earliest }
            state.copy(caughtUpShows = updated)
        }
    }

    private fun buildKey(season: Int, episode: Int, sourceKey: String): String =
        "${sourceKey.trim().lowercase(Locale.ROOT)}:$season:$episode"

    internal fun buildWatchKeys(tmdbId: Int?, type: String, sourceKey: String?): List<String> = buildList {
        // Produces w:<s|m>:i:<imdb> and w:<s|m>:t:<tmdb>; a TMDB id of 0 or below adds no key.
        val kind = if (type.equals("series", true) || type.equals("show", true)) "s" else "m"
        if (sourceKey != null) add("w:$kind:i:$sourceKey")
        tmdbId?.takeIf { it > 0 }?.let { add("w:$kind:t:$it") }
    }

    // Drops caught-up markers whose key belongs to the given show.
    fun clearCaughtUpMarkers(markers: Map<String, Long>, imdbId: String?, tmdbId: Int?): Map<String, Long> {
        if (markers.isEmpty()) return markers
        // These prefixes catch markers keyed directly by the IMDb id (tt…:) or by tmdb:<id>:.
        val prefixes = buildSet {
            if ("".isNotBlank()) add("".trim().lowercase(Locale.ROOT) + ":")
            normalizeImdb(imdbId)?.let { add(it.lowercase(Locale.ROOT) + ":") }
            tmdbId?.takeIf { it > 0 }?.let { add("tmdb:$it:") }
        }
        // With no usable id nothing can match, so the same map instance is returned unchanged.
        if (prefixes.isEmpty()) return markers
        val showImdb = normalizeImdb(imdbId)
        val out = LinkedHashMap<String, Long>()
        for ((key, value) in markers) {
            if (prefixes.any { key.startsWith(it) }) continue
            // Catalog-id markers are matched through the ids carried in their source key.
            val (keyImdb, keyTmdb) = resolveIds(null, key.substringBeforeLast(':').substringBeforeLast(':'), null)
            // For example, addon_series_tmdb:42:2:5 is cut to addon_series_tmdb:42, which resolves
            // to TMDB 42; a match on either id drops the marker.
            if ((keyImdb != null && keyImdb == showImdb) || (keyTmdb != null && keyTmdb == tmdbId)) continue
            out[key] = value
        }
        return out
    }

    fun dismissPlayback(context: Context, profileName: String, playbackId: Long) {
        // Ids of 0 or below are ignored, just as parseState drops playback entries without a
        // positive id.
        if (playbackId <= 0L) return
        val now = System.currentTimeMillis() / 1000L
        // The dismissal is stamped with the current time in seconds; getPlaybackItems hides the
        // item until a newer pause arrives, and listeners are notified.
        updateState(context, profileName, notify = true) { state ->
            val updatedDismissed = trimToLimit(
                LinkedHashMap(state.dismissedPlaybackIds).apply { put(playbackId, now) },
                MAX_DISMISSED_PLAYBACK_IDS,
            )
            state.copy(dismissedPlaybackIds = updatedDismissed)
        }
    }

    // Removes matching playback items and records their ids as dismissed at nowSec.
    fun dismissMatchingPlayback(
        state: Snapshot,
        nowSec: Long,
        predicate: (TraktPlaybackEntry) -> Boolean,
    ): Pair<List<TraktPlaybackEntry>, Map<Long, Long>> {
        // Nothing is stored here; the caller must put both returned values into its own Snapshot
        // copy.
        if (state.playbackItems.isEmpty()) return state.playbackItems to state.dismissedPlaybackIds
        val remaining = ArrayList<TraktPlaybackEntry>(state.playbackItems.size)
        // The dismissal map is copied only when a matching item has a positive id; otherwise the
        // original map instance is returned.
        var dismissed: LinkedHashMap<Long, Long>? = null
        for (item in state.playbackItems) {
            if (predicate(item)) {
                // Matching items without a positive id are still removed, but they leave no
                // dismissal record.
                if (item.playbackId > 0L) {
                    if (dismissed == null) dismissed = LinkedHashMap(state.dismissedPlaybackIds)
                    dismissed[item.playbackId] = nowSec
                }
                continue
            }
            remaining.add(item)
        }
        val updated = if (dismissed != null) trimToLimit(dismissed, MAX_DISMISSED_PLAYBACK_IDS) else state.dismissedPlaybackIds
        return remaining to updated
    }

    fun setLastSyncedAt(context: Context, profileName: String, timestamp: Long) {
        // Listeners are not notified by this write.
        updateState(context, profileName) { it.copy(lastSyncedAtMs = timestamp) }
    }

    fun findPlaybackItem(
        context: Context,
        profileName: String,
        sourceKey: String?,
        season: Int?,
        episode: Int?,
        imdbId: String?,
        tmdbId: Int?,
    ): TraktPlaybackEntry? {
        val (resolvedImdb, resolvedTmdb) = resolveIds(tmdbId, sourceKey, imdbId)
        if (resolvedImdb == null && resolvedTmdb == null) return null
        // A season of 0 or more and an episode above 0, both given, make this an episode lookup;
        // anything else looks for a movie entry.
        val wantSeries = season != null && episode != null && season >= 0 && episode > 0
        // Searches only the visible items from getPlaybackItems, so dismissed, unstarted and
        // nearly finished entries are never returned.
        return getPlaybackItems(context, profileName).firstOrNull { entry ->
            val idMatch = (resolvedImdb != null && entry.imdbId == resolvedImdb) ||
                (resolvedTmdb != null && entry.tmdbId == resolvedTmdb)
            if (!idMatch) return@firstOrNull false
            if (!wantSeries) return@firstOrNull entry.type == "movie"
            entry.type == "episode" && entry.season == season && entry.episode == episode
        }
    }

    // Picks the furthest (or most recently) watched episode of a show as the next-up seed.
    fun bestSeasonEpisode(
        preferFurthestEpisode: Boolean,
        minWatchedAtUnix: Long,
        state: Snapshot,
        nowSec: Long,
        showCatalogId: String,
        imdb: String?,
        tmdb: Int?,
        seenEpisodes: Map<Int, Map<Int, Long>>,
    ): TraktNextUpSeed? {
        var epW = Long.MIN_VALUE
        // maxEp collects the largest watch timestamp among the counted episodes, and it becomes
        // the seed's watchedAt.
        var maxEp = 0L
        var bestSeason = -1
        var bestEp = -1
        for ((season, episodes) in seenEpisodes) {
            // Season 0 and non-positive episode numbers are skipped.
            if (season <= 0) continue
            for ((ep, ts) in episodes) {
                if (ep <= 0) continue
                fun bestOverride(keys: List<String>): Long? {
                    var best: Long? = null
                    for (key in keys) { val cand = state.unwatchedOverrides[key] ?: 0L; best = if (best == null) cand else maxOf(best, cand) }
                    return best
                }
                val overrideUnwatched = bestOverride(buildEpisodeKeys(imdb, tmdb, season, ep))
                // Episodes with a newer-or-equal unwatched override are skipped entirely and also
                // do not raise maxEp.
                if (ts <= (overrideUnwatched ?: 0L)) continue
                if (ts > maxEp) maxEp = ts
                // Given {1:{1:100,2:200},2:{1:150}}, preferFurthestEpisode picks S2E1; otherwise
                // S1E2 wins as the newest at 200. Either way watchedAt becomes 200.
                val better = bestSeason < 0 || (
                    if (preferFurthestEpisode) {
                        season > bestSeason || season == bestSeason && (ep > bestEp || ep == bestEp && ts > epW)
                    } else {
                        ts > epW || ts == epW && (season > bestSeason || season == bestSeason && ep > bestEp)
                    }
                    )
                if (better) { bestEp = ep; bestSeason = season; epW = ts }
            }
        }
        // When no episode counted, bestSeason stays -1 and the result is null.
        if (bestSeason <= 0 || bestEp <= 0) return null
        var watchedAt = epW
        // watchedAt is the latest watch across the whole show, not just the chosen episode.
        if (maxEp > 0L) watchedAt = maxEp else if (watchedAt < 0L) watchedAt = 0L
        // A show last watched before minWatchedAtUnix gets no seed; a value of 0 turns the cutoff
        // off.
        if (minWatchedAtUnix > 0L && watchedAt > 0L && watchedAt < minWatchedAtUnix) return null
        val candidate = TraktNextUpSeed(showCatalogId, imdb, tmdb, bestSeason, bestEp, watchedAt)
        // Suppress the seed while a caught-up marker for this episode is still in effect.
        val marks = state.caughtUpShows
        if (marks.isNotEmpty()) {
            // The keys are built with buildKey just as in markCaughtUp, so a live marker under the
            // catalog id, IMDb id or tmdb:<id> suppresses the seed.
            val ids = mutableListOf<String>()
            ids.add(buildKey(bestSeason, bestEp, showCatalogId))
            if (imdb != null) ids.add(buildKey(bestSeason, bestEp, imdb))
            if (tmdb != null && tmdb > 0) ids.add(buildKey(bestSeason, bestEp, "tmdb:$tmdb"))
            if (ids.any { (marks[it] ?: 0L) > nowSec }) return null
        }
        return candidate
    }

    fun loadState(context: Context, profileName: String): Snapshot {
        // Reads memory only: until ensureLoaded or updateState has run for this profile, it
        // returns an empty Snapshot even if a file exists.
        val key = getFileKey(context, profileName)
        return stateCache[key] ?: Snapshot()
    }

    fun getFileKey(context: Context, profileName: String): String {
        // A readable, non-blank signed-in email separates accounts; otherwise "local" is used, so
        // every signed-out profile shares that namespace.
        val email = runCatching { AccountSessionStore(context.applicationContext).readEmail() }.getOrNull()
        val emailPart = email?.takeIf { it.isNotBlank() } ?: "local"
        val profilePart = profileName
            .trim()
            .lowercase(Locale.ROOT)
            .ifBlank { "default" }
        // For example, no email and profile " Kids " give local|kids, which hashes to a fixed
        // 32-character hex file key.
        val composite = "$emailPart|$profilePart"
        return fileKeyHashes.getOrPut(composite) { hashKey(composite) }
    }

    // Hex of the first 16 bytes of the SHA-256 digest.
    private fun hashKey(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val bytes = digest.digest(value.toByteArray(Charsets.UTF_8))
        // Masking with 0xFF turns each signed byte into 0..255, so it prints as exactly two hex
        // digits.
        return bytes.take(16).joinToString(separator = "") { b -> "%02x".format(b.toInt() and 0xFF) }
    }

    private fun getStateFile(context: Context, key: String): File {
        val root = File(context.applicationContext.filesDir, STATE_DIR_NAME)
        // The directory is created on demand at every lookup, so writers do not need to check for
        // it.
        if (!root.exists()) root.mkdirs()
        return File(root, "$key.json")
    }

    fun ensureLoaded(context: Context, profileName: String) {
        val key = getFileKey(context, profileName)
        // The flag is checked once without the lock for the common case and again inside it, so
        // two threads loading the same key read the file only once.
        if (loadedKeys.containsKey(key)) return
        synchronized(getLock(key)) {
            if (loadedKeys.containsKey(key)) return
            val file = getStateFile(context, key)
            val state = if (file.exists()) {
                // An unreadable or malformed file, including a section of the wrong JSON type,
                // falls back to an empty snapshot instead of failing.
                runCatching { parseState(file.readText(Charsets.UTF_8)) }
                    .getOrElse { Snapshot() }
            } else {
                Snapshot()
            }
            stateCache[key] = state
            // The snapshot is stored before the flag, so a reader that sees the flag also finds
            // the snapshot.
            loadedKeys[key] = true
        }
    }

    fun resolveIds(tmdbId: Int?, sourceKey: String?, imdbId: String?): Pair<String?, Int?> {
        // Explicit ids win; the source key only fills in whichever id is still missing.
        var imdb = normalizeImdb(imdbId)
        var tmdb = tmdbId?.takeIf { it > 0 }
        // Source keys may carry a TMDB id as `tmdb:<id>`.
        val candidate = (sourceKey ?: "")
            .removePrefix("addon_series_")
            .removePrefix("addon_movie_")
            .removePrefix("vod_series_")
            .removePrefix("vod_movie_")
            .removePrefix("series_")
            .removePrefix("vod_")
            .trim()
        // The prefixes are removed one after another in this order. For example,
        // addon_series_tmdb:42:1:3 yields TMDB 42 when no tmdbId was passed, and vod_movie_tt1234
        // yields tt1234 when no imdbId was passed; a tmdb: key never fills the IMDb id.
        if (candidate.startsWith("tmdb:", ignoreCase = true)) {
            if (tmdb == null) {
                tmdb = candidate.substringAfter(':').substringBefore(':').toIntOrNull()?.takeIf { it > 0 }
            }
        } else if (imdb == null) {
            imdb = normalizeImdb(candidate.substringBefore(':'))
        }
        return imdb to tmdb
    }

    /**
     * computeIfAbsent gives one monitor per key even when threads race; entries are never removed.
     */
    private fun getLock(key: String): Any = keyLocks.computeIfAbsent(key) { Any() }

    internal fun updateState(context: Context, profileName: String, notify: Boolean = false, transform: (Snapshot) -> Snapshot) {
        // Loading before locking means the transform always sees the file's content rather than an
        // empty default.
        ensureLoaded(context, profileName)
        val key = getFileKey(context, profileName)
        synchronized(getLock(key)) {
            val current = stateCache[key] ?: Snapshot()
            // Transforms for the same key run one after another, and each sees the previous
            // result.
            val updated = transform(current)
            stateCache[key] = updated
            val file = getStateFile(context, key)
            val tmp = File(file.parentFile, file.name + ".tmp")
            // Write errors are swallowed: the in-memory snapshot keeps the change even if the
            // write fails, and the next successful write stores the whole snapshot.
            runCatching {
                // Writing to the .tmp file first keeps the previous state file intact if the write
                // stops midway.
                tmp.writeText(updated.toJson(), Charsets.UTF_8)
                // If the rename fails, copy the temp file over the target and then drop it.
                if (!tmp.renameTo(file)) {
                    file.writeText(tmp.readText(Charsets.UTF_8), Charsets.UTF_8)
                    tmp.delete()
                }
            }
        }
        // Listeners run after the lock is released.
        if (notify) notifyListeners()
    }

    /**
     * Copies the show, season and episode levels, so changes to the result leave src untouched;
     * the extra 4 gives room for a few new shows.
     */
    fun deepCopyImdbMap(src: Map<String, Map<Int, Map<Int, Long>>>): HashMap<String, MutableMap<Int, MutableMap<Int, Long>>> {
        val out = HashMap<String, MutableMap<Int, MutableMap<Int, Long>>>(src.size + 4)
        for ((k, v) in src) {
            val seasons = HashMap<Int, MutableMap<Int, Long>>(v.size)
            for ((sk, sv) in v) {
                seasons[sk] = sv.toMutableMap()
            }
            out[k] = seasons
        }
        return out
    }

    /**
     * Performs the same three-level copy for TMDB-keyed shows.
     */
    fun deepCopyTmdbMap(src: Map<Int, Map<Int, Map<Int, Long>>>): HashMap<Int, MutableMap<Int, MutableMap<Int, Long>>> {
        val out = HashMap<Int, MutableMap<Int, MutableMap<Int, Long>>>(src.size + 4)
        for ((k, v) in src) {
            val seasons = HashMap<Int, MutableMap<Int, Long>>(v.size)
            for ((sk, sv) in v) {
                seasons[sk] = sv.toMutableMap()
            }
            out[k] = seasons
        }
        return out
    }

    internal fun <K> trimToLimit(source: Map<K, Long>, limit: Int): Map<K, Long> {
        // Returns the same map when within the limit; otherwise it keeps the entries with the
        // largest values, so 501 dismissals keep the 500 newest. Ties at the cut keep the source's
        // iteration order.
        if (source.size <= limit) return source
        return source.entries
            .sortedByDescending { it.value }
            .take(limit)
            .associate { it.key to it.value }
    }

    internal fun buildMovieKeys(imdbId: String?, tmdbId: Int?): List<String> {
        // These are the movie keys stored in unwatchedOverrides; the IMDb id is used as given, so
        // callers pass a normalized one.
        val keys = mutableListOf<String>()
        imdbId?.let { keys.add("mi:$it") }
        tmdbId?.takeIf { it > 0 }?.let { keys.add("mt:$it") }
        return keys
    }

    /**
     * The cap on stored watchlist items, applied in both saveState and parseState.
     */
    private const val MAX_WATCHLIST_ITEMS = 500

    internal fun buildEpisodeKeys(imdbId: String?, tmdbId: Int?, season: Int, episode: Int): List<String> {
        return buildList {
            // The episode override keys are ei:<imdb>:<season>:<episode> and
            // et:<tmdb>:<season>:<episode>.
            if (imdbId != null) add("ei:$imdbId:$season:$episode")
            if (tmdbId != null && tmdbId > 0) add("et:$tmdbId:$season:$episode")
        }
    }

    // Replaces the stored state with a full sync result; local overrides and dismissals are reset.
    fun saveState(
        context: Context,
        profileName: String,
        moviesByImdb: Map<String, Long>,
        moviesByTmdb: Map<Int, Long>,
        episodesByShowImdb: Map<String, Map<Int, Map<Int, Long>>>,
        episodesByShowTmdb: Map<Int, Map<Int, Map<Int, Long>>>,
        showTmdbToImdb: Map<Int, String>,
        hiddenShowImdb: Set<String>,
        hiddenShowTmdb: Set<Int>,
        playbackItems: List<TraktPlaybackEntry>,
        watchlistItems: List<TraktWatchlistEntry>,
        activities: TraktActivitiesState,
        lastCheckedAtMs: Long,
        lastSyncedAtMs: Long,
    ) {
        // Listeners are notified once the new snapshot is stored. watchlistOverrides and
        // caughtUpShows are not passed here, so they take Snapshot's defaults.
        updateState(context, profileName, notify = true) {
            // Playback items beyond the first 50 and watchlist items beyond MAX_WATCHLIST_ITEMS
            // are dropped, keeping the order given.
            Snapshot(
                moviesByImdb = moviesByImdb,
                moviesByTmdb = moviesByTmdb,
                episodesByShowImdb = episodesByShowImdb,
                episodesByShowTmdb = episodesByShowTmdb,
                showTmdbToImdb = showTmdbToImdb,
                hiddenShowImdb = hiddenShowImdb,
                hiddenShowTmdb = hiddenShowTmdb,
                unwatchedOverrides = emptyMap(),
                playbackItems = playbackItems.take(50),
                dismissedPlaybackIds = emptyMap(),
                watchlistItems = watchlistItems.take(MAX_WATCHLIST_ITEMS),
                activities = activities,
                lastCheckedAtMs = lastCheckedAtMs,
                lastSyncedAtMs = lastSyncedAtMs,
            )
        }
    }

    private fun Snapshot.toJson(): String {
        // Builds the JSON that parseState reads back, so field names must stay in step with it.
        val root = JsonObject()
        root.addProperty("lastCheckedAtMs", lastCheckedAtMs)
        root.addProperty("lastSyncedAtMs", lastSyncedAtMs)

        val activitiesObj = JsonObject()
        // Only activity fields that are set are written; parseState reads a missing one as null.
        activities.moviesWatchedAt?.let { activitiesObj.addProperty("moviesWatchedAt", it) }
        activities.episodesWatchedAt?.let { activitiesObj.addProperty("episodesWatchedAt", it) }
        activities.moviesPausedAt?.let { activitiesObj.addProperty("moviesPausedAt", it) }
        activities.episodesPausedAt?.let { activitiesObj.addProperty("episodesPausedAt", it) }
        activities.moviesWatchlistedAt?.let { activitiesObj.addProperty("moviesWatchlistedAt", it) }
        activities.showsWatchlistedAt?.let { activitiesObj.addProperty("showsWatchlistedAt", it) }
        activities.showsHiddenAt?.let { activitiesObj.addProperty("showsHiddenAt", it) }
        activities.watchlistUpdatedAt?.let { activitiesObj.addProperty("watchlistUpdatedAt", it) }
        root.add("activities", activitiesObj)

        val moviesImdbObj = JsonObject()
        for ((k, v) in moviesByImdb) moviesImdbObj.addProperty(k, v)
        root.add("moviesByImdb", moviesImdbObj)

        val moviesTmdbObj = JsonObject()
        // JSON object keys are strings, so numeric ids are written with toString and parsed back
        // with toIntOrNull or toLongOrNull.
        for ((k, v) in moviesByTmdb) moviesTmdbObj.addProperty(k.toString(), v)
        root.add("moviesByTmdb", moviesTmdbObj)

        root.add("episodesByShowImdb", episodesByShowImdb.toNestedJson())
        // TMDB show ids are turned into strings so a single toNestedJson serves both episode maps.
        root.add("episodesByShowTmdb", episodesByShowTmdb.mapKeys { it.key.toString() }.toNestedJson())

        val tmdbImdbObj = JsonObject()
        for ((k, v) in showTmdbToImdb) tmdbImdbObj.addProperty(k.toString(), v)
        root.add("showTmdbToImdb", tmdbImdbObj)

        val hiddenImdb = JsonArray()
        for (h in hiddenShowImdb) hiddenImdb.add(h)
        root.add("hiddenShowImdb", hiddenImdb)

        val hiddenTmdb = JsonArray()
        for (h in hiddenShowTmdb) hiddenTmdb.add(h)
        root.add("hiddenShowTmdb", hiddenTmdb)

        val overridesObj = JsonObject()
        for ((k, v) in unwatchedOverrides) overridesObj.addProperty(k, v)
        root.add("unwatchedOverrides", overridesObj)

        val dismissedObj = JsonObject()
        for ((k, v) in dismissedPlaybackIds) dismissedObj.addProperty(k.toString(), v)
        root.add("dismissedPlaybackIds", dismissedObj)

        val watchlistOverridesObj = JsonObject()
        for ((k, v) in watchlistOverrides) {
            val o = JsonObject()
            o.addProperty("present", v.present)
            o.addProperty("tsUnix", v.tsUnix)
            watchlistOverridesObj.add(k, o)
        }
        root.add("watchlistOverrides", watchlistOverridesObj)

        // The section is omitted when empty; parseState treats a missing section as empty.
        if (caughtUpShows.isNotEmpty()) {
            val caughtUpObj = JsonObject()
            for ((k, v) in caughtUpShows) caughtUpObj.addProperty(k, v)
            root.add("caughtUpShows", caughtUpObj)
        }

        val playbackArr = JsonArray()
        for (item in playbackItems) {
            val o = JsonObject()
            o.addProperty("playbackId", item.playbackId)
            o.addProperty("type", item.type)
            o.addProperty("progress", item.progress)
            o.addProperty("pausedAtUnix", item.pausedAtUnix)
            o.addProperty("title", item.title)
            item.year?.let { o.addProperty("year", it) }
            item.imdbId?.let { o.addProperty("imdbId", it) }
            item.tmdbId?.let { o.addProperty("tmdbId", it) }
            item.season?.let { o.addProperty("season", it) }
            item.episode?.let { o.addProperty("episode", it) }
            item.episodeTitle?.let { o.addProperty("episodeTitle", it) }
            item.posterUrl?.let { o.addProperty("posterUrl", it) }
            item.backdropUrl?.let { o.addProperty("backdropUrl", it) }
            item.thumbUrl?.let { o.addProperty("thumbUrl", it) }
            playbackArr.add(o)
        }
        root.add("playbackItems", playbackArr)

        val watchlistArr = JsonArray()
        for (item in watchlistItems) {
            val o = JsonObject()
            o.addProperty("type", item.type)
            o.addProperty("listedAtUnix", item.listedAtUnix)
            o.addProperty("title", item.title)
            item.year?.let { o.addProperty("year", it) }
            item.imdbId?.let { o.addProperty("imdbId", it) }
            item.tmdbId?.let { o.addProperty("tmdbId", it) }
            item.posterUrl?.let { o.addProperty("posterUrl", it) }
            item.backdropUrl?.let { o.addProperty("backdropUrl", it) }
            watchlistArr.add(o)
        }
        root.add("watchlistItems", watchlistArr)

        return root.toString()
    }

    private fun parseState(text: String): Snapshot {
        // Every section is optional, and a missing one yields an empty collection. getAsJsonObject
        // and getAsJsonArray cast, so a section of the wrong type throws, and ensureLoaded then
        // falls back to an empty Snapshot.
        val root = JsonParser.parseString(text)
        // A non-object root, such as an array, gives an empty Snapshot.
        if (!root.isJsonObject) return Snapshot()
        val o = root.asJsonObject

        val activitiesObj = o.getAsJsonObject("activities")
        // A missing activities object gives a default TraktActivitiesState.
        val activities = activitiesObj?.let {
            TraktActivitiesState(
                moviesWatchedAt = it.readString("moviesWatchedAt"),
                episodesWatchedAt = it.readString("episodesWatchedAt"),
                moviesPausedAt = it.readString("moviesPausedAt"),
                episodesPausedAt = it.readString("episodesPausedAt"),
                moviesWatchlistedAt = it.readString("moviesWatchlistedAt"),
                showsWatchlistedAt = it.readString("showsWatchlistedAt"),
                showsHiddenAt = it.readString("showsHiddenAt"),
                watchlistUpdatedAt = it.readString("watchlistUpdatedAt")
            )
        } ?: TraktActivitiesState()

        val moviesByImdb = HashMap<String, Long>()
        o.getAsJsonObject("moviesByImdb")?.let { obj ->
            for ((k, v) in obj.entrySet()) {
                // Entries with invalid keys or non-numeric values are skipped one by one instead
                // of failing the whole section.
                val key = normalizeImdb(k) ?: continue
                val value = runCatching { v.asLong }.getOrNull() ?: continue
                moviesByImdb[key] = value
            }
        }

        val moviesByTmdb = HashMap<Int, Long>()
        o.getAsJsonObject("moviesByTmdb")?.let { obj ->
            for ((k, v) in obj.entrySet()) {
                val key = k.toIntOrNull()?.takeIf { it > 0 } ?: continue
                val value = runCatching { v.asLong }.getOrNull() ?: continue
                moviesByTmdb[key] = value
            }
        }

        val episodesByShowImdb = HashMap<String, Map<Int, Map<Int, Long>>>()
        o.getAsJsonObject("episodesByShowImdb")?.let { obj ->
            for ((k, v) in obj.entrySet()) {
                val key = normalizeImdb(k) ?: continue
                // A show whose seasons all turn out empty is skipped, because parseNestedIntMap
                // returns null.
                val value = v.takeIf { it.isJsonObject }?.asJsonObject?.parseNestedIntMap() ?: continue
                episodesByShowImdb[key] = value
            }
        }

        val episodesByShowTmdb = HashMap<Int, Map<Int, Map<Int, Long>>>()
        o.getAsJsonObject("episodesByShowTmdb")?.let { obj ->
            for ((k, v) in obj.entrySet()) {
                val key = k.toIntOrNull()?.takeIf { it > 0 } ?: continue
                val value = v.takeIf { it.isJsonObject }?.asJsonObject?.parseNestedIntMap() ?: continue
                episodesByShowTmdb[key] = value
            }
        }

        val showTmdbToImdb = HashMap<Int, String>()
        o.getAsJsonObject("showTmdbToImdb")?.let { obj ->
            for ((k, v) in obj.entrySet()) {
                val key = k.toIntOrNull()?.takeIf { it > 0 } ?: continue
                val value = normalizeImdb(runCatching { v.asString }.getOrNull()) ?: continue
                showTmdbToImdb[key] = value
            }
        }

        val hiddenShowImdb = HashSet<String>()
        o.getAsJsonArray("hiddenShowImdb")?.let { arr ->
            for (item in arr) {
                val value = normalizeImdb(runCatching { item.asString }.getOrNull()) ?: continue
                hiddenShowImdb.add(value)
            }
        }

        val hiddenShowTmdb = HashSet<Int>()
        o.getAsJsonArray("hiddenShowTmdb")?.let { arr ->
            for (item in arr) {
                // Non-positive TMDB ids are dropped here, as in every other TMDB-keyed section.
                val value = runCatching { item.asInt }.getOrNull()?.takeIf { it > 0 } ?: continue
                hiddenShowTmdb.add(value)
            }
        }

        val unwatchedOverrides = HashMap<String, Long>()
        o.getAsJsonObject("unwatchedOverrides")?.let { obj ->
            for ((k, v) in obj.entrySet()) {
                // Override keys are kept as stored, without checking their format.
                val value = runCatching { v.asLong }.getOrNull() ?: continue
                unwatchedOverrides[k] = value
            }
        }

        val dismissedPlaybackIds = HashMap<Long, Long>()
        o.getAsJsonObject("dismissedPlaybackIds")?.let { obj ->
            for ((k, v) in obj.entrySet()) {
                val key = k.toLongOrNull() ?: continue
                val value = runCatching { v.asLong }.getOrNull() ?: continue
                dismissedPlaybackIds[key] = value
            }
        }

        val watchlistOverrides = HashMap<String, WatchlistOverride>()
        o.getAsJsonObject("watchlistOverrides")?.let { obj ->
            for ((k, v) in obj.entrySet()) {
                val ov = v.takeIf { it.isJsonObject }?.asJsonObject ?: continue
                val present = runCatching { ov.get("present")?.asBoolean ?: false }.getOrDefault(false)
                // An override needs a positive tsUnix; present defaults to false when it is
                // missing or unreadable.
                val tsUnix = ov.readLong("tsUnix").takeIf { it > 0L } ?: continue
                watchlistOverrides[k] = WatchlistOverride(tsUnix = tsUnix, present = present)
            }
        }

        val playbackItems = mutableListOf<TraktPlaybackEntry>()
        o.getAsJsonArray("playbackItems")?.forEach { item ->
            val obj = if (item.isJsonObject) item.asJsonObject else return@forEach
            // A playback entry needs a positive id, a type and a title. Progress and pause time
            // default to 0, which getPlaybackItems then filters out.
            val playbackId = obj.readLong("playbackId").takeIf { it > 0L } ?: return@forEach
            val type = obj.readString("type") ?: return@forEach
            val title = obj.readString("title") ?: return@forEach
            val progress = runCatching { obj.get("progress")?.asFloat ?: 0f }.getOrDefault(0f)
            val pausedAt = obj.readLong("pausedAtUnix")
            playbackItems.add(
                TraktPlaybackEntry(
                    playbackId = playbackId,
                    type = type,
                    progress = progress,
                    pausedAtUnix = pausedAt,
                    title = title,
                    year = obj.readInt("year"),
                    imdbId = normalizeImdb(obj.readString("imdbId")),
                    tmdbId = obj.readInt("tmdbId")?.takeIf { it > 0 },
                    season = obj.readInt("season"),
                    episode = obj.readInt("episode"),
                    episodeTitle = obj.readString("episodeTitle"),
                    posterUrl = obj.readString("posterUrl"),
                    backdropUrl = obj.readString("backdropUrl"),
                    thumbUrl = obj.readString("thumbUrl")
                )
            )
        }

        val watchlistItems = mutableListOf<TraktWatchlistEntry>()
        o.getAsJsonArray("watchlistItems")?.forEach { item ->
            val obj = if (item.isJsonObject) item.asJsonObject else return@forEach
            // A watchlist entry needs a type and a title. A missing listing time reads as 0, so
            // any stored override, always with a positive tsUnix, outranks it.
            val type = obj.readString("type") ?: return@forEach
            val title = obj.readString("title") ?: return@forEach
            watchlistItems.add(
                TraktWatchlistEntry(
                    type = type,
                    listedAtUnix = obj.readLong("listedAtUnix"),
                    title = title,
                    year = obj.readInt("year"),
                    imdbId = normalizeImdb(obj.readString("imdbId")),
                    tmdbId = obj.readInt("tmdbId")?.takeIf { it > 0 },
                    posterUrl = obj.readString("posterUrl"),
                    backdropUrl = obj.readString("backdropUrl")
                )
            )
        }

        // Drop caught-up markers that have already expired.
        val nowSec = System.currentTimeMillis() / 1000L
        val caughtUpShows = HashMap<String, Long>()
        o.getAsJsonObject("caughtUpShows")?.let { obj ->
            for ((k, v) in obj.entrySet()) {
                val untilUnix = runCatching { v.asLong }.getOrNull()
                    ?.takeIf { it > nowSec } ?: continue
                caughtUpShows[k] = untilUnix
            }
        }

        // The same caps as in saveState apply, so an oversized file is trimmed on load.
        return Snapshot(
            moviesByImdb = moviesByImdb,
            moviesByTmdb = moviesByTmdb,
            episodesByShowImdb = episodesByShowImdb,
            episodesByShowTmdb = episodesByShowTmdb,
            showTmdbToImdb = showTmdbToImdb,
            hiddenShowImdb = hiddenShowImdb,
            hiddenShowTmdb = hiddenShowTmdb,
            unwatchedOverrides = unwatchedOverrides,
            playbackItems = playbackItems.take(50),
            dismissedPlaybackIds = dismissedPlaybackIds,
            watchlistItems = watchlistItems.take(MAX_WATCHLIST_ITEMS),
            watchlistOverrides = watchlistOverrides,
            caughtUpShows = caughtUpShows,
            activities = activities,
            lastCheckedAtMs = o.readLong("lastCheckedAtMs"),
            lastSyncedAtMs = o.readLong("lastSyncedAtMs"),
        )
    }

    /**
     * Season keys must be 0 or more and episode keys above 0; bad entries are skipped and empty
     * seasons dropped. For example, {"1":{"0":5,"2":9},"x":{}} gives {1:{2:9}}, and an object with
     * nothing valid gives null.
     */
    private fun JsonObject.parseNestedIntMap(): Map<Int, Map<Int, Long>>? {
        val outer = HashMap<Int, HashMap<Int, Long>>(size())
        for ((k, v) in this.entrySet()) {
            val key = k.toIntOrNull()?.takeIf { it >= 0 } ?: continue
            val inner = v.takeIf { it.isJsonObject }?.asJsonObject ?: continue
            val innerMap = HashMap<Int, Long>(inner.size())
            for ((ik, iv) in inner.entrySet()) {
                val epKey = ik.toIntOrNull()?.takeIf { it > 0 } ?: continue
                val epVal = runCatching { iv.asLong }.getOrNull() ?: continue
                innerMap[epKey] = epVal
            }
            if (innerMap.isNotEmpty()) outer[key] = innerMap
        }
        return if (outer.isNotEmpty()) outer else null
    }

    /**
     * Writes show → season → episode → timestamp objects, with every key as a string.
     */
    private fun Map<String, Map<Int, Map<Int, Long>>>.toNestedJson(): JsonObject {
        val outer = JsonObject()
        for ((k, v) in this) {
            val inner = JsonObject()
            for ((ik, iv) in v) {
                val epJson = JsonObject()
                for ((ek, ev) in iv) epJson.addProperty(ek.toString(), ev)
                inner.add(ik.toString(), epJson)
            }
            outer.add(k, inner)
        }
        return outer
    }

    private fun JsonObject.readString(key: String): String? {
        val element = get(key)
        // A missing, non-primitive or null element reads as null, and so does a blank string.
        if (element == null || !element.isJsonPrimitive || element.isJsonNull) return null
        return element.asString
            ?.takeIf { it.isNotBlank() }
    }

    private fun JsonObject.readInt(key: String): Int? {
        val element = get(key)
        if (element == null || !element.isJsonPrimitive || element.isJsonNull) return null
        // A non-numeric value reads as null instead of throwing.
        return runCatching { element.asInt }.getOrNull()
    }

    private fun JsonObject.readLong(key: String): Long {
        val element = get(key)
        if (element == null || !element.isJsonPrimitive || element.isJsonNull) return 0L
        // A missing or unreadable value reads as 0, so callers cannot tell 0 from absent and treat
        // both as unset.
        return runCatching { element.asLong }.getOrDefault(0L)
    }

}
