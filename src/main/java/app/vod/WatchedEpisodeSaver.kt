/*
 * Writes one WatchedEpisodeEntity for an episode through the watched-episode DAO's upsert,
 * carrying the content id, series, season, episode number and watched flag.
 */
package app.vod

import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.WatchedEpisodeEntity
import tv.mitalin.iptv.data.model.SeriesEpisode
import tv.mitalin.iptv.ui.vod.SeriesDetailActivity

class WatchedEpisodeSaver(
    private val contentId: String,
    private val episode: SeriesEpisode,
    private val activity: SeriesDetailActivity,
    private val watched: Boolean,
) {
    suspend fun save() {
        val dao = AppDatabase.getInstance(activity).watchedEpisodeDao()
        // The timestamp is stored as whole seconds, so integer division drops the milliseconds;
        // for example, 5,999 ms becomes 5.
        dao.upsert(
            WatchedEpisodeEntity(
                contentId = contentId,
                seriesId = episode.seriesId,
                season = episode.season,
                episodeNum = episode.episodeNum,
                watched = watched,
                updatedAtUnix = System.currentTimeMillis() / 1000,
            ),
        )
    }
}
