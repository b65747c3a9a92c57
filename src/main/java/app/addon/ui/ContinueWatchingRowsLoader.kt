/*
 * Builds the continue-watching rows for addon content by merging local resume rows with Trakt
 * playback progress. It reads the resume rows for the `addon_` prefix and deletes stale ones. It
 * then filters the rest by origin, progress and watched episodes, and keeps one row per show.
 * Trakt items replace or add rows when they are newer than both the local and Trakt watch history.
 * A side summary goes into the shared `summaryRef`, and the call also returns the merged list, the
 * watched ids, the ratings by content id and the Trakt-sourced content ids.
 */
package app.addon.ui

import app.tracking.TraktSyncCache
import tv.mitalin.iptv.addon.AddonMetaCache
import tv.mitalin.iptv.addon.stripSeriesEpisodeSuffix
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.data.PlaybackOriginStore
import tv.mitalin.iptv.data.db.ResumeDao
import tv.mitalin.iptv.data.db.ResumePlaybackEntity
import tv.mitalin.iptv.server.ServerIdCodec
import tv.mitalin.iptv.ui.addon.AddonsBrowseActivity
import kotlin.jvm.internal.Ref
import kotlin.math.max

/**
 * Holds no state of its own between calls; each `load` rereads the DAO and the Trakt cache, and
 * writes the row summary into the caller-owned `summaryRef`.
 */
internal class ContinueWatchingRowsLoader(
    private val activity: AddonsBrowseActivity,
    private val resumeDao: ResumeDao,
    private val summaryRef: Ref.ObjectRef<String>,
    private val profileId: String
) {
    /**
     * Returns ((rows, watched content ids, rating by content id), content ids of rows that came
     * from Trakt).
     */
    suspend fun load(): Pair<Triple<List<ResumeItem>, Set<String>, Map<String, String>>, Set<String>> {
            // The sort mode only picks which DAO query supplies the display rows; pruning below
            // always works on the full prefix list.
            val entities = if (activity.layout.continueWatchingSortMode == "streaming") {
                resumeDao.getContinueWatchingStreaming("addon_")
            } else {
                resumeDao.getRecentByPrefix("addon_")
            }

            // Auto-prune: remove discarded rows and "next up" rows without stream or progress for titles no longer watched
            val allEntities = resumeDao.getAllByPrefix("addon_")
            // Titles that still have a stream or some progress
            val watchedIds = allEntities.mapNotNull { entity ->
                if (entity.streamUrl.isBlank() && entity.positionMs <= 0L && entity.durationMs <= 0L) return@mapNotNull null
                val contentId = (entity.addonId?.takeUnless { it.isBlank() }
                    ?: entity.contentId.removePrefix("addon_series_").removePrefix("addon_movie_"))

                stripSeriesEpisodeSuffix(contentId, true)
            }.toSet()

            // A row with zero position, zero duration and no stream never enters `watchedIds`
            // itself. It survives only if another row of the same title does.
            val toRemove = allEntities.filter { entity ->
                val contentId = stripSeriesEpisodeSuffix(entity.addonId?.takeUnless { it.isBlank() }
                    ?: entity.contentId.removePrefix("addon_series_").removePrefix("addon_movie_"), true)

                val hasNoPosition = entity.positionMs == 0L && entity.durationMs == 0L
                val hasNoStreamUrl = entity.streamUrl.isBlank()
                (hasNoPosition && hasNoStreamUrl && contentId !in watchedIds) || AccountSyncManager.shouldDiscard(entity)
            }

            toRemove.forEach { entity ->
                resumeDao.deleteByContentId(entity.contentId)
            }

            // Mirrors the delete condition in memory instead of re-reading the DAO after the
            // deletes.
            val entitiesAfterPrune = allEntities.filter { entity ->
                val contentId = stripSeriesEpisodeSuffix(entity.addonId?.takeUnless { it.isBlank() }
                    ?: entity.contentId.removePrefix("addon_series_").removePrefix("addon_movie_"), true)
                val isInvalidResume = entity.positionMs == 0L && entity.durationMs == 0L && entity.streamUrl.isBlank() && contentId !in watchedIds
                !AccountSyncManager.shouldDiscard(entity) && !isInvalidResume
            }

            // Row count and latest update time, e.g. 3 rows with the newest at 1700 give "3:1700";
            // no rows give "0:0".
            val newSummary = "${entitiesAfterPrune.size}:${entitiesAfterPrune.maxOfOrNull { it.updatedAtUnix } ?: 0L}"
            summaryRef.element = newSummary

            // Furthest finished (>=90%) season and episode per show
            val watchedEpisodes = LinkedHashMap<String, Pair<Int, Int>>()
            // A row counts as finished when it has the 1/1 marker or is at least 90% in. With
            // integer division, 5,400,000 of 6,000,000 ms gives 90, while 899 of 1000 gives 89.
            entitiesAfterPrune.filter { e -> (e.positionMs == 1L && e.durationMs == 1L) || (e.durationMs > 0 && (e.positionMs * 100 / e.durationMs) >= 90) }.forEach {
                val season = it.season ?: return@forEach
                val episode = it.episodeNum ?: return@forEach
                // The regex strips a trailing ":<digits>:<digits>", so "tt1:2:5" becomes "tt1" and
                // all episodes share one show key.
                val contentId = (it.addonId?.takeUnless { id: String -> id.isBlank() } ?: it.contentId.removePrefix("addon_series_").removePrefix("addon_movie_")).replace(Regex(":\\d+:\\d+\$"), "")
                val current = watchedEpisodes[contentId]
                // Keeps the highest (season, episode) pair: (2,3) replaces (1,10), but (1,10) does
                // not replace (2,3).
                if (current == null || season > current.first || (season == current.first && episode > current.second)) {
                    watchedEpisodes[contentId] = Pair(season, episode)
                }
            }

            val origins = PlaybackOriginStore(activity)
            val visibleUrls = activity.store.visibleUrls()
            // Drops discarded rows and rows whose ids are server ids, then asks the origin store
            // whether each remaining title may show. The type defaults to "movie".
            val originFiltered = entities.filter { entity ->
                !AccountSyncManager.shouldDiscard(entity) && !ServerIdCodec.isServerId(entity.addonId) && !ServerIdCodec.isServerId(entity.contentId)
            }.filter { entity ->
                (entity.addonType ?: entity.contentType ?: "movie").let { type ->
                    val id = entity.addonId?.takeUnless { it.isBlank() } ?: entity.contentId.removePrefix("addon_movie_").removePrefix("addon_series_")
                    origins.isAllowed(type, id, entity.streamUrl, visibleUrls)
                }
            }

            val filtered = originFiltered.filter { entity ->
                val contentId = (entity.addonId?.takeUnless { it.isBlank() }
                    ?: entity.contentId.removePrefix("addon_series_").removePrefix("addon_movie_"))
                val cleanId = contentId.replace(Regex(":\\d+:\\d+\$"), "")
                // A row with zero position and zero duration is a "next up" placeholder.
                val isNextUp = entity.positionMs == 0L && entity.durationMs == 0L
                // A "next up" row without a stream needs a title that is still watched
                val isOrphanNextUp = isNextUp && entity.streamUrl.isBlank() && cleanId !in watchedIds
                // The 1/1 watched marker is neither partial nor next-up, so it is dropped by the
                // check below.
                val isPartiallyWatched = entity.positionMs > 1L || entity.durationMs > 1L
                val isFinished = entity.durationMs > 0 && (entity.positionMs * 100 / entity.durationMs) >= 90

                // Keeps only partly watched rows under 90% and next-up rows that are not orphans.
                if (isOrphanNextUp || !(isPartiallyWatched || isNextUp) || isFinished) return@filter false

                // Drop episodes without a stream when a later episode of the show is already finished
                val season = entity.season
                val episode = entity.episodeNum
                val watchedInfo = watchedEpisodes[cleanId]
                // Only for rows without a stream. With the show's furthest finished episode at
                // (1,5), row (1,3) is dropped and row (1,6) stays.
                val isEpisodeCompleted = !isNextUp && entity.streamUrl.isBlank() && season != null && episode != null && watchedInfo != null &&
                    (watchedInfo.first > season || (watchedInfo.first == season && watchedInfo.second > episode))
                if (isEpisodeCompleted) return@filter false

                // Next-up rows survive only when the layout enables them.
                !isNextUp || activity.layout.showNextUpInCw
            }
            val resumeItems = filtered.map { ResumeItem(it) }

            // `distinctBy` keeps the first row per key, so the DAO order decides which episode
            // represents a show. Series collapse on the cleaned show id, and movies on the full
            // `contentId`.
            val uniqueItems = resumeItems.filter { !it.isWatched }.distinctBy {
                val contentId = (it.entity.addonId?.takeUnless { id: String -> id.isBlank() } ?: it.entity.contentId.removePrefix("addon_series_").removePrefix("addon_movie_")).replace(Regex(":\\d+:\\d+\$"), "")
                // Series rows collapse to a single entry per show
                val isSeries = (it.entity.contentType.equals("series", ignoreCase = true) || it.entity.addonType.equals("series", ignoreCase = true)) ||
                               (it.entity.season != null)
                if (isSeries) "series_$contentId" else it.entity.contentId
            }

            // The cache is loaded first so that the state read on the next line is populated.
            TraktSyncCache.ensureLoaded(activity, profileId)
            val watchedTraktMovieIds = TraktSyncCache.loadState(activity, profileId).moviesByImdb.keys
            
            // This uses a 92% threshold, or the 1/1 marker, and takes every pruned row that meets
            // it, series rows included. Rows with zero duration count as 0%.
            val localWatchedMovieIds = entitiesAfterPrune.filter { de: ResumePlaybackEntity ->
                val progress = if (de.durationMs > 0) (de.positionMs * 100 / de.durationMs) else 0L
                progress >= 92 || (de.positionMs == 1L && de.durationMs == 1L)
            }.map { it.contentId }
            
            // Trakt IMDb ids get the movie prefix so they share the local `contentId` format.
            val allWatchedMovieIds = (localWatchedMovieIds + watchedTraktMovieIds.map { "addon_movie_$it" }).distinct()

            // Content ids of rows merged in from Trakt playback
            val cwMap = mutableSetOf<String>()
            
            // Latest finish time per watched episode and per watched title
            val watchedByShow = mutableMapOf<String, Long>()
            // Values are the latest `updatedAtUnix` of finished rows. Episodes are keyed
            // "show:season:episode" and other rows by their unprefixed id.
            val watchedMoviePositions = mutableMapOf<String, Long>()
            entitiesAfterPrune.filter { de: ResumePlaybackEntity ->
                (de.positionMs == 1L && de.durationMs == 1L) || (de.durationMs > 0 && (de.positionMs * 100 / de.durationMs) >= 90)
            }.forEach { de ->
                val contentId = (de.addonId?.takeUnless { id: String -> id.isBlank() } ?: de.contentId.removePrefix("addon_series_").removePrefix("addon_movie_"))
                val season = de.season
                val episode = de.episodeNum
                if (season != null && episode != null) {
                    val key = "${contentId.replace(Regex(":\\d+:\\d+\$"), "")}:$season:$episode"
                    watchedByShow[key] = max(de.updatedAtUnix, watchedByShow[key] ?: 0L)
                } else {
                    watchedMoviePositions[contentId] = max(de.updatedAtUnix, watchedMoviePositions[contentId] ?: 0L)
                }
            }
            
            // Index of each row by its IMDb/TMDB keys
            val rowPositions = mutableMapOf<String, Int>()
            // Maps "s:"/"m:" plus "i:" IMDb or "t:" TMDB keys to a row index. With `putIfAbsent`,
            // the first row wins a shared key.
            uniqueItems.forEachIndexed { index, item ->
                val entity = item.entity
                // Unlike the origin filter, the type falls back to the presence of a season before
                // defaulting to "movie".
                val type = entity.addonType ?: entity.contentType ?: if (entity.season != null) "series" else "movie"
                val prefix = if (type.equals("series", ignoreCase = true)) "s" else "m"
                val rawId = entity.addonId?.takeUnless { it.isBlank() } ?: entity.contentId.removePrefix("addon_series_").removePrefix("addon_movie_")
                val id = if (type.equals("series", ignoreCase = true)) stripSeriesEpisodeSuffix(rawId, true) else rawId
                
                val meta = AddonMetaCache.get(type, id)
                val (imdbId, tmdbId) = TraktSyncCache.resolveIds(meta?.tmdbId, id, meta?.imdbId)
                
                val keys = buildList {
                    if (imdbId != null) add("$prefix:i:$imdbId")
                    if (tmdbId != null && tmdbId > 0) add("$prefix:t:$tmdbId")
                    // A row with neither id still gets its own resume key, so it keeps an entry.
                    if (isEmpty()) add(AddonsBrowseActivity.resumeKeyFor(entity))
                }
                keys.forEach { rowPositions.putIfAbsent(it, index) }
            }
            
            val allMerged = mutableListOf<ResumeItem>().apply { addAll(uniqueItems) }
            // Keys already claimed by a Trakt item; later Trakt items that share any of them are
            // skipped.
            val seenImdbTmdbIds = mutableSetOf<String>()
            
            TraktSyncCache.getPlaybackItems(activity, profileId).forEach { pbItem ->
                val isSeries = pbItem.type == "episode"
                val tmdbId = pbItem.tmdbId
                val imdbId = pbItem.imdbId
                
                // IMDb id first, then "tmdb:<id>"; an item with neither is skipped.
                val seriesKey = imdbId ?: tmdbId?.let { "tmdb:$it" } ?: return@forEach
                val prefix = if (isSeries) "s" else "m"
                
                val myKeys = buildList {
                    if (imdbId != null) add("$prefix:i:$imdbId")
                    if (tmdbId != null && tmdbId > 0) add("$prefix:t:$tmdbId")
                }
                
                // A TMDB id of 0 or less adds no key, so an item with only such an id stops here.
                if (myKeys.isEmpty() || myKeys.any { it in seenImdbTmdbIds }) return@forEach
                
                val entity = if (!isSeries) {
                    val contentId = "addon_movie_$seriesKey"
                    
                    val watchedAt = TraktSyncCache.getLatestWatchedAt(activity, profileId, seriesKey, imdbId, tmdbId)
                    
                    var localWatchedAt = 0L
                    if (imdbId != null) localWatchedAt = max(localWatchedAt, watchedMoviePositions[imdbId] ?: 0L)
                    if (tmdbId != null) localWatchedAt = max(localWatchedAt, watchedMoviePositions["tmdb:$tmdbId"] ?: 0L)
                    localWatchedAt = max(localWatchedAt, watchedMoviePositions[seriesKey] ?: 0L)
                    
                    // The item is shown only when neither the Trakt watch time nor any local
                    // finish time is at or after the pause time. A Trakt watch at the same instant
                    // as the pause still allows the row, while a local one does not.
                    if (watchedAt <= pbItem.pausedAtUnix && localWatchedAt < pbItem.pausedAtUnix) {
                        if (!origins.isAllowed("movie", seriesKey, "", visibleUrls)) return@forEach
                        // A pending row cached under "profile:contentId" fills in any fields the
                        // Trakt item lacks.
                        val cachedRow = activity.pendingRowsByKey["$profileId:$contentId"]
                        ResumePlaybackEntity(
                            contentId = contentId,
                            contentType = "movie",
                            addonId = seriesKey,
                            streamUrl = "",
                            posterUrl = pbItem.posterUrl ?: cachedRow?.posterUrl,
                            backgroundUrl = pbItem.backdropUrl ?: cachedRow?.backgroundUrl,
                            rating = cachedRow?.rating,
                            meta = pbItem.year?.toString(),
                            synopsis = cachedRow?.synopsis,
                            logoUrl = cachedRow?.logoUrl,
                            updatedAtUnix = pbItem.pausedAtUnix,
                            positionMs = max(1000L, kotlin.math.min(91000L, (pbItem.progress * 1000).toLong())),
                            durationMs = 100000L,
                            addonType = "movie",
                            title = cachedRow?.title?.takeUnless { it.isBlank() } ?: pbItem.title
                        )
                    } else null
                } else {
                    val s = pbItem.season ?: return@forEach
                    val e = pbItem.episode ?: return@forEach
                    // Season 0 passes, while negative seasons and episodes of 0 or less are
                    // skipped.
                    if (s < 0 || e <= 0) return@forEach
                    
                    // Skip shows that are hidden on Trakt
                    val hiddenInTrakt = TraktSyncCache.isShowHidden(activity, profileId, seriesKey, imdbId, tmdbId)
                    if (hiddenInTrakt) return@forEach
                    
                    // The same freshness rule as for movies, but it is checked against the watch
                    // time of this one episode.
                    val watchedAt = TraktSyncCache.getEpisodeWatchedAt(activity, profileId, seriesKey, s, e, pbItem.imdbId, pbItem.tmdbId)
                    
                    var localWatchedAt = 0L
                    if (imdbId != null) localWatchedAt = max(localWatchedAt, watchedByShow["$imdbId:$s:$e"] ?: 0L)
                    if (tmdbId != null) localWatchedAt = max(localWatchedAt, watchedByShow["tmdb:$tmdbId:$s:$e"] ?: 0L)
                    localWatchedAt = max(localWatchedAt, watchedByShow["$seriesKey:$s:$e"] ?: 0L)
                    
                    if (watchedAt <= pbItem.pausedAtUnix && localWatchedAt < pbItem.pausedAtUnix) {
                        // The episode id uses the same "show:season:episode" form as the
                        // `watchedByShow` keys.
                        val id = "$seriesKey:$s:$e"
                        val contentId = "addon_series_$id"
                        if (!origins.isAllowed("series", id, "", visibleUrls)) return@forEach
                        val cachedRow = activity.pendingRowsByKey["$profileId:$contentId"]
                        ResumePlaybackEntity(
                            contentId = contentId,
                            contentType = "series",
                            addonId = id,
                            streamUrl = "",
                            posterUrl = pbItem.posterUrl ?: cachedRow?.posterUrl,
                            backgroundUrl = pbItem.backdropUrl ?: cachedRow?.backgroundUrl,
                            rating = cachedRow?.rating,
                            meta = pbItem.year?.toString(),
                            synopsis = cachedRow?.synopsis,
                            logoUrl = cachedRow?.logoUrl,
                            season = s,
                            episodeNum = e,
                            episodeThumbnailUrl = pbItem.thumbUrl ?: cachedRow?.episodeThumbnailUrl,
                            episodeTitle = pbItem.episodeTitle ?: cachedRow?.episodeTitle,
                            updatedAtUnix = pbItem.pausedAtUnix,
                            positionMs = max(1000L, kotlin.math.min(91000L, (pbItem.progress * 1000).toLong())),
                            durationMs = 100000L,
                            addonType = "series",
                            title = cachedRow?.title?.takeUnless { it.isBlank() } ?: pbItem.title
                        )
                    } else null
                } ?: return@forEach
                
                // Tries the keys in order (IMDb, then TMDB) to find a local row for the same
                // title.
                val mergedIndex = myKeys.firstNotNullOfOrNull { rowPositions[it] }
                
                if (mergedIndex != null) {
                    // Replaces the local row only when the Trakt pause is newer. Its keys are
                    // claimed only then, so an older item leaves the keys open for later items.
                    if (pbItem.pausedAtUnix > allMerged[mergedIndex].entity.updatedAtUnix) {
                        allMerged[mergedIndex] = ResumeItem(entity)
                        cwMap.add(entity.contentId)
                        seenImdbTmdbIds.addAll(myKeys)
                    }
                } else {
                    allMerged.add(ResumeItem(entity))
                    cwMap.add(entity.contentId)
                    seenImdbTmdbIds.addAll(myKeys)
                }
            }
            
            // Stable sort: Trakt-sourced rows first, then the newest. Without Trakt rows the DAO
            // order is kept.
            val finalCwItems = if (cwMap.isEmpty()) allMerged else allMerged.sortedWith(
                compareByDescending<ResumeItem> { it.entity.contentId in cwMap }
                    .thenByDescending { it.entity.updatedAtUnix }
            )

            // Ratings from pruned rows, keyed by `contentId`; blank ratings are skipped and, for a
            // duplicate key, the last row wins.
            val episodeRatings = entitiesAfterPrune.mapNotNull { entity ->
                entity.rating?.takeUnless { it.isBlank() }?.let { entity.contentId to it }
            }.toMap()

            return Pair(Triple(finalCwItems, allWatchedMovieIds.toSet(), episodeRatings), cwMap.toSet())
        }
}
