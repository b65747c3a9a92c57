/*
 * Removes the content's resume entry, then marks the episode as watched with the current time in
 * seconds when the request looks like a series.
 */
package app.cast

import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.ResumeDao
import tv.mitalin.iptv.data.db.WatchedEpisodeEntity

suspend fun resumeWatchedSync(
    resumeDao: ResumeDao,
    contentId: String,
    item: CastMediaRequest,
    database: AppDatabase,
) {
    resumeDao.deleteByContentId(contentId)

    val contentType = item.contentType
    // The request counts as a series when contentType or addonType equals series in any case, or
    // when a season is set, so a movie type with season 2 still counts.
    val isSeries = (contentType != null && contentType.isNotBlank() && contentType.equals("series", ignoreCase = true)) ||
        item.addonType.equals("series", ignoreCase = true) || item.season != null
    if (!isSeries) return

    database.watchedEpisodeDao().upsert(
        WatchedEpisodeEntity(
            contentId,
            0,
            item.season ?: 0,
            item.episodeNum ?: 0,
            true,
            System.currentTimeMillis() / 1000,
        ),
    )
}
