/*
 * Writes one watched record per given episode through the DAO, keyed by
 * SeriesDetailActivity.episodeKey, in list order. Every record carries the same timestamp, so one
 * batch shares one time; an empty list writes nothing.
 */
package app.vod

import tv.mitalin.iptv.data.db.WatchedEpisodeDao
import tv.mitalin.iptv.data.db.WatchedEpisodeEntity
import tv.mitalin.iptv.data.model.SeriesEpisode
import tv.mitalin.iptv.ui.vod.SeriesDetailActivity

internal class MarkEpisodesWatched(
    private val episodes: List<SeriesEpisode>,
    private val activity: SeriesDetailActivity,
    private val dao: WatchedEpisodeDao,
    private val timestamp: Long
) {
    suspend fun run() {
        for (episode in episodes) {
            // The true argument flags the episode as watched, next to its series, season and
            // episode number.
            dao.upsert(
                WatchedEpisodeEntity(
                    SeriesDetailActivity.episodeKey(episode),
                    episode.seriesId,
                    episode.season,
                    episode.episodeNum,
                    true,
                    timestamp
                )
            )
        }
    }
}
