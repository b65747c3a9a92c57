/*
 * Walks the saved resume points, computes the percent played of each, and matches it to an episode
 * of the series by one of several key forms or, outside type 3 playlists, by season and episode
 * number. Matches at 92 percent or more are stored as watched, and lower ones are queued in
 * pendingWatchUpdates.
 */
package app.vod

import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.db.ResumePlaybackEntity
import tv.mitalin.iptv.data.db.WatchedEpisodeDao
import tv.mitalin.iptv.data.db.WatchedEpisodeEntity
import tv.mitalin.iptv.data.model.SeriesEpisode
import tv.mitalin.iptv.data.model.SeriesItem
import tv.mitalin.iptv.ui.vod.SeriesDetailActivity

/**
 * Marks episodes whose resume position is near the end as watched and keeps the progress of the others.
 */
internal suspend fun markWatchedEpisodes(
    episodes: List<ResumePlaybackEntity>,
    allEpisodes: List<SeriesEpisode>,
    activity: SeriesDetailActivity,
    db: WatchedEpisodeDao,
    series: SeriesItem,
    now: Long,
    profileId: Long,
    playlist: PlaylistEntity?
) {
    for (ep in episodes) {
        // Skipping non-positive values also keeps the division below from dividing by zero.
        if (ep.durationMs <= 0 || ep.positionMs <= 0) continue
        // Integer division rounds down: 45 of 50 minutes gives 90, so the episode stays in
        // progress.
        val pct = (ep.positionMs * 100 / ep.durationMs).toInt()
        val match = allEpisodes.firstOrNull { episode ->
            ep.contentId == activity.episodeKey(episode) ||
                    ep.contentId == "series_${series.seriesId}_${episode.season}_${episode.episodeNum}" ||
                    ep.contentId == "vod_series_${profileId}_${series.seriesId}:${episode.season}:${episode.episodeNum}" ||
                    playlist?.type != 3 &&
                    ep.season != null && ep.season == episode.season &&
                    ep.episodeNum != null && ep.episodeNum == episode.episodeNum
        }
        if (match != null) {
            val key = SeriesDetailActivity.seriesEpisodeKey(match)
            if (pct >= 92) {
                db.upsert(WatchedEpisodeEntity(key, series.seriesId, match.season, match.episodeNum, true, now))
            } else if (pct in 1..91) {
                activity.pendingWatchUpdates[key] = pct
            }
        }
    }
}
