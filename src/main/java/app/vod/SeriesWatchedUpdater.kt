/*
 * Applies a watched or unwatched state to each episode in the list, and in both cases clears the
 * episode's resume position. The watched row and the resume row are kept under different keys.
 */
package app.vod

import tv.mitalin.iptv.data.db.ResumeDao
import tv.mitalin.iptv.data.db.WatchedEpisodeDao
import tv.mitalin.iptv.data.db.WatchedEpisodeEntity
import tv.mitalin.iptv.data.model.SeriesEpisode
import tv.mitalin.iptv.ui.vod.SeriesDetailActivity

class SeriesWatchedUpdater(
    private val episodes: List<SeriesEpisode>,
    private val activity: SeriesDetailActivity,
    private val watched: Boolean,
    private val resumeDao: ResumeDao,
    private val watchedEpisodeDao: WatchedEpisodeDao,
    private val timestamp: Long
) {
    suspend fun run() {
        for (episode in this.episodes) {
            val watchedId = this.activity.episodeKey(episode)
            // Resume positions are stored under a separate per-episode key
            val resumeId = "series_" + episode.seriesId + "_" + episode.season + "_" + episode.episodeNum
            if (this.watched) {
                resumeDao.deleteByContentId(resumeId)
                // Every episode in one call is stamped with the same timestamp, and upsert
                // replaces any earlier row with the same key.
                watchedEpisodeDao.upsert(WatchedEpisodeEntity(watchedId, episode.seriesId, episode.season, episode.episodeNum, true, this.timestamp))
            } else {
                // Unwatching deletes the row instead of storing false.
                watchedEpisodeDao.deleteByContentId(watchedId)
                resumeDao.deleteByContentId(resumeId)
            }
        }
    }
}
