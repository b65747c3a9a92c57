/*
 * Reads the stored resume point of a movie and asks the Trakt sync cache whether the profile has
 * watched it, returning both as a pair in which either half may be null.
 */
package app.vod

import app.tracking.TraktSyncCache
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.ResumePlaybackEntity
import tv.mitalin.iptv.data.model.VodStream
import tv.mitalin.iptv.ui.vod.VodDetailActivity

/**
 * Loads the saved resume point of the movie and whether Trakt reports it as watched.
 */
internal suspend fun loadResumePoint(
    activity: VodDetailActivity,
    contentId: String,
    profileId: String,
    item: VodStream
): Pair<ResumePlaybackEntity?, Boolean?> {
    val dao = AppDatabase.getInstance(activity).resumeDao()
    val savedResume = dao.getResumePoint(contentId)
    // Loads the profile's cache before the isWatched query below.
    TraktSyncCache.ensureLoaded(activity, profileId)
    val detail = activity.detail
    val imdbId = detail?.imdbId
    // A detail TMDB id of zero or less falls back to the stream's id; for example, detail id 0 and
    // stream id 550 give 550.
    val tmdbId = detail?.tmdbId?.takeIf { it > 0 } ?: item.tmdbId
    val watched = TraktSyncCache.isWatched(activity, profileId, null, imdbId, tmdbId.takeIf { it > 0 })
    return Pair(savedResume, watched)
}
