/*
 * Walks a list of series episodes and, for each one, either marks it watched at a single saved
 * position or clears its watched record. In both cases the episode's resume entry is deleted. The
 * watched key comes from the host activity, while the resume id is built locally from series,
 * season and episode number. save suspends and awaits each DAO call in turn, episode by episode.
 */
package app.vod

import tv.mitalin.iptv.data.db.ResumeDao
import tv.mitalin.iptv.data.db.WatchedEpisodeDao
import tv.mitalin.iptv.data.db.WatchedEpisodeEntity
import tv.mitalin.iptv.data.model.SeriesEpisode
import tv.mitalin.iptv.ui.vod.SeriesDetailActivity

class SeriesResumeSaver(
    val episodes: ArrayList<SeriesEpisode>,
    val hostActivity: SeriesDetailActivity,
    val autoTrack: Boolean,
    val resumeDao: ResumeDao,
    val watchedDao: WatchedEpisodeDao,
    val lastPosition: Long
) {

    suspend fun save() {
        for (ep in episodes) {
            val watchedKey = hostActivity.episodeKey(ep)
            // For example, series 12, season 2, episode 5 gives "series_12_2_5".
            val resumeId = buildString {
                append("series_")
                append(ep.seriesId)
                append("_")
                append(ep.season)
                append("_")
                append(ep.episodeNum)
            }

            // Every episode in the list takes the same branch and, when tracked, the same
            // lastPosition.
            if (autoTrack) {
                resumeDao.deleteByContentId(resumeId)
                watchedDao.upsert(
                    WatchedEpisodeEntity(
                        watchedKey,
                        ep.seriesId,
                        ep.season,
                        ep.episodeNum,
                        true,
                        lastPosition
                    )
                )
            } else {
                // Untracking removes both records, so the episode ends up neither watched nor
                // resumable.
                watchedDao.deleteByContentId(watchedKey)
                resumeDao.deleteByContentId(resumeId)
            }
        }
    }
}
