/*
 * Builds one next-up entry for a series from addon metadata and several watched-state sources, or
 * returns null. The whole body runs under a permit from the shared semaphore, so the number of
 * permits bounds how many meta fetches run at once. Watched state comes from the caller's snapshot
 * and pending-id sets, which are only read here, and from TraktSyncCache, all combined in
 * isEpisodeWatched. Two outcomes are recorded through TraktSyncCache.markCaughtUp before returning
 * null: no later unwatched episode, and a new season that premieres more than a week out.
 */
package app.addon.ui

import app.tracking.TraktSyncCache
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withTimeoutOrNull
import tv.mitalin.iptv.addon.AddonMetaFormat
import tv.mitalin.iptv.addon.MetaDetail
import tv.mitalin.iptv.addon.MetaVideo
import tv.mitalin.iptv.data.ParentalControl
import tv.mitalin.iptv.data.PlaybackOriginStore
import tv.mitalin.iptv.ui.addon.AddonsBrowseActivity
import tv.mitalin.iptv.util.AirDateUtils
import tv.mitalin.iptv.util.DateTimeParser
import java.time.ZoneId

/**
 * Loads the next-up episode for one series while holding [fetchMutex]: fetches the meta (with a timeout),
 * finds the next unwatched episode and builds its entry. Returns null when there is nothing to show (fully
 * watched, a new season that does not air soon, or the content is filtered out).
 */
internal class ContinueWatchingLoader(
    private val fetchMutex: Semaphore,
    private val originStore: PlaybackOriginStore,
    private val cand: NextUpCandidate,
    private val sKeys: List<String>,
    private val par: ParentalControl,
    private val activity: AddonsBrowseActivity,
    private val profKey: String,
    private val snapWatched: HashSet<String>,
    private val pendingIds: HashSet<String>,
) {
    suspend fun load(): NextUpEpisode? {
        // Every early exit returns null from this lambda, and withPermit releases the permit on
        // every path, including a timeout.
        return fetchMutex.withPermit {
            // The origin check runs before any network call and passes an empty URL alongside the
            // addon keys.
            if (!originStore.isAllowed(
                    type = cand.seriesType,
                    id = cand.seriesId,
                    url = "",
                    addonUrls = sKeys,
                )
            ) return@withPermit null
            // The meta fetch gets 7000 ms; a timeout and a null meta both end the load with null
            // without marking anything caught up.
            val meta = withTimeoutOrNull(7000L) {
                fetchMeta(activity, cand.seriesId, cand.seriesType)
            } ?: return@withPermit null
            if (!par.isRatingAllowed(meta.classification)) return@withPermit null

            // Season 0 and non-episode videos are dropped; the sort by season, then episode or
            // number, is numeric, so S1E10 follows S1E9, not S1E1.
            val episodes = (meta.videos ?: emptyList())
                .filter { v -> (v.isEpisode) && (v.season ?: 0) > 0 }
                .sortedWith(compareBy<MetaVideo>({ it.season ?: 0 }, { it.episode ?: it.number ?: 0 }))
            if (episodes.isEmpty()) return@withPermit null

            // Uses the last match, so a duplicated listing resumes after its final copy; -1 means
            // the candidate's episode is not in the list.
            val lastIdx = episodes.indexOfLast { v ->
                (v.season ?: 0) == cand.season && (v.episode ?: v.number ?: 0) == cand.episode
            }
            val seriesImdb = cand.imdbId ?: meta.imdbId
            val seriesTmdb = cand.tmdbId ?: meta.tmdbId

            // Only an index before the final entry can have a successor; both -1 and the last
            // index leave nextV null, which is handled as caught up.
            val nextV = if (lastIdx in 0 until episodes.size - 1) {
                // Takes the first later episode with positive season and episode numbers that no
                // watched source reports, so already-watched episodes are skipped over.
                episodes.drop(lastIdx + 1).find { v ->
                    val s = v.season
                    val e = v.episode ?: v.number
                    s != null && e != null && s > 0 && e > 0 &&
                        !isEpisodeWatched(
                            v, cand, activity, profKey, meta, pendingIds, snapWatched,
                        )
                }
            } else {
                null
            }
            if (nextV == null) {
                // The null last argument records caught-up with no release time, unlike the
                // far-off new-season case below.
                TraktSyncCache.markCaughtUp(
                    activity,
                    profKey,
                    cand.seriesId,
                    seriesImdb,
                    seriesTmdb,
                    cand.season,
                    cand.episode,
                    null,
                )
                return@withPermit null
            }

            val sn = nextV.season ?: 0
            val en = nextV.episode ?: nextV.number ?: 0
            // Example: candidate S2E8 with next unwatched S3E1 gives isNewSeason true.
            val isNewSeason = sn > cand.season
            if (isNewSeason) {
                // Rechecks the current season: if any episode numbered above the candidate's is
                // still unwatched, no entry is produced.
                val finishedSnapshot = episodes
                    .filter { v -> (v.season ?: 0) == cand.season }
                    .any { v ->
                        (v.episode ?: v.number ?: 0) > cand.episode &&
                            !isEpisodeWatched(
                                v, cand, activity, profKey, meta, pendingIds, snapWatched,
                            )
                    }
                if (finishedSnapshot) return@withPermit null
            }

            val nowMs = System.currentTimeMillis()
            // True when any episode has a non-blank released or firstAired date; it is passed to
            // isDateAfter as its third argument.
            val useFull = episodes.any { v ->
                val rel = v.released ?: v.firstAired
                rel != null && !rel.isBlank()
            }
            val released = nextV.released ?: nextV.firstAired
            val futureRelease = DateTimeParser.isDateAfter(released, nowMs, useFull)
            // Only a new season is held back by air date; an unaired next episode in the same
            // season still yields an entry marked upcoming.
            if (isNewSeason && futureRelease) {
                if (!AirDateUtils.airsWithinWeek(released.orEmpty(), nowMs)) {
                    val warnDate = DateTimeParser.parseLocalDate(released, ZoneId.systemDefault())
                    // The caught-up time is local midnight seven days before the premiere, in
                    // epoch seconds, or null if the date does not parse; a premiere 30 days out
                    // gives day 23 at 00:00.
                    val earlyRelease = warnDate
                        ?.minusDays(7)
                        ?.atStartOfDay(ZoneId.systemDefault())
                        ?.toEpochSecond()
                    TraktSyncCache.markCaughtUp(
                        activity,
                        profKey,
                        cand.seriesId,
                        seriesImdb,
                        seriesTmdb,
                        cand.season,
                        cand.episode,
                        earlyRelease,
                    )
                    return@withPermit null
                }
            }

            // A blank meta name falls back to the candidate's fallback name, then to the series
            // id.
            val displayName = meta.name
                .takeIf { it.isNotBlank() }
                ?: cand.fallbackName
                ?: cand.seriesId
            // Empty cast or director lists give null rather than a bare label.
            val castLine = meta.castNames.ifEmpty { null }?.let { "Cast: ${it.joinToString(", ")}" }
            val directorLine = meta.directorNames.ifEmpty { null }?.let {
                "Director: ${it.joinToString(", ")}"
            }
            // hasAired and isUpcoming both come from futureRelease and are always opposite.
            NextUpEpisode(
                seriesId = cand.seriesId,
                seriesType = cand.seriesType,
                name = displayName,
                posterUrl = meta.poster ?: cand.fallbackPoster,
                backgroundUrl = meta.background ?: cand.fallbackBackground,
                season = sn,
                episode = en,
                episodeTitle = nextV.displayName,
                released = released,
                isNewSeason = isNewSeason,
                hasAired = !futureRelease,
                lastWatchedUnix = cand.lastWatchedUnix,
                releaseEpochMs = DateTimeParser.toEpochMillisDefaultZone(released),
                logoUrl = meta.logo,
                rating = meta.imdbRating,
                meta = AddonMetaFormat.continueWatchingMetaLine(
                    season = sn,
                    episode = en,
                    episodeTitle = nextV.displayName,
                    seriesName = displayName,
                    genres = meta.genres,
                    runtime = nextV.runtime ?: meta.runtime,
                    releaseDate = released ?: meta.released,
                    releaseYear = meta.year,
                ),
                cast = castLine,
                director = directorLine,
                synopsis = nextV.overview ?: nextV.description,
                seriesSynopsis = meta.description,
                episodeThumbnailUrl = nextV.thumbnail,
                episodeId = nextV.id,
                runtime = nextV.runtime ?: meta.runtime,
                isUpcoming = futureRelease,
            )
        }
    }
}

/**
 * An episode counts as watched if the snapshot holds "seriesId:season:episode", or pendingIds
 * holds any canonical key plus ":season:episode", or TraktSyncCache returns a positive timestamp
 * for the series id with the candidate's or meta's IMDb and TMDb ids.
 */
private fun isEpisodeWatched(
    video: MetaVideo,
    cand: NextUpCandidate,
    activity: AddonsBrowseActivity,
    profKey: String,
    meta: MetaDetail,
    pendingIds: HashSet<String>,
    snapWatched: HashSet<String>,
): Boolean {
    // Videos without a positive season and episode number count as unwatched.
    val s = video.season ?: return false
    val e = video.episode ?: video.number ?: return false
    if (s <= 0 || e <= 0) return false
    val epKey = "${cand.seriesId}:$s:$e"
    val watchedBySnap = epKey in snapWatched ||
        cand.canonicalKeys.any { "$it:$s:$e" in pendingIds } == true
    val seriesImdb = cand.imdbId ?: meta.imdbId
    val seriesTmdb = cand.tmdbId ?: meta.tmdbId
    val watchedByAnyId = TraktSyncCache.getEpisodeWatchedAt(
        activity, profKey, cand.seriesId, s, e, seriesImdb, seriesTmdb,
    ) > 0
    return watchedBySnap || watchedByAnyId
}
