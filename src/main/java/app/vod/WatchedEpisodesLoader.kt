/*
 * Gathers the watched state of a series from two sources: local watched rows and Trakt playback
 * keys. The Trakt cache must be loaded before its keys are read. Each key has the form
 * "season_episodeNum", so season 2 episode 5 matches "2_5". Matching episodes are returned as
 * episodeKey values.
 */
package app.vod

import app.tracking.TraktSyncCache
import tv.mitalin.iptv.data.db.WatchedEpisodeDao
import tv.mitalin.iptv.data.db.WatchedEpisodeEntity
import tv.mitalin.iptv.data.model.SeriesEpisode
import tv.mitalin.iptv.data.model.SeriesItem
import tv.mitalin.iptv.ui.vod.SeriesDetailActivity

internal suspend fun SeriesDetailActivity.loadWatchedEpisodes(
    watchedDao: WatchedEpisodeDao,
    currentSeries: SeriesItem,
    currentEpisodes: List<SeriesEpisode>,
    activeProfileId: String,
): Pair<List<WatchedEpisodeEntity>, Set<String>> {
    val localWatched = watchedDao.forSeries(currentSeries.seriesId)
    TraktSyncCache.ensureLoaded(this, activeProfileId)
    // A tmdbId of zero or below is passed as null.
    val traktKeys = TraktSyncCache.getPlaybackKeys(
        this,
        activeProfileId,
        null,
        currentSeries.imdbId,
        currentSeries.tmdbId.takeIf { it > 0 }
    )
    val traktWatchedEpisodeKeys = if (traktKeys.isEmpty()) {
        emptySet()
    } else {
        currentEpisodes
            .filter { traktKeys.contains("${it.season}_${it.episodeNum}") }
            .map { SeriesDetailActivity.episodeKey(it) }
            .toSet()
    }
    return localWatched to traktWatchedEpisodeKeys
}
