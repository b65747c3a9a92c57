/*
 * Gathers the three inputs the addon detail screen needs to decide watched and resume state: the
 * local resume point, the sync watched flag and a sync playback item. It is meant to run off the
 * main thread, and it returns them as a Triple that the caller destructures.
 */
package app.addon.ui

import app.tracking.TraktSyncCache
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.server.ServerIdCodec
import tv.mitalin.iptv.ui.addon.AddonDetailActivity

class AddonResumeLoader(
    private val activity: AddonDetailActivity,
    private val profileName: String,
) {
    suspend fun load() =
        run {
            val resumeDao =
                AppDatabase
                    .getInstance(activity)
                    .resumeDao()
            // Example: type "movie" and id "tt1" give the key "addon_movie_tt1".
            val key = "addon_${activity.contentType}_${activity.contentId}"
            val entry = resumeDao.getResumePoint(key)
            // Server ids skip both sync lookups, which yields not watched and no playback item.
            val isServerId = ServerIdCodec.isServerId(activity.contentId)
            val isWatched =
                if (isServerId) {
                    false
                } else {
                    // Loads the profile's sync cache before it is queried.
                    TraktSyncCache.ensureLoaded(activity, profileName)
                    TraktSyncCache.isWatched(
                        activity,
                        profileName,
                        activity.contentId,
                        activity.detail?.imdbId,
                        activity.detail?.tmdbId,
                    )
                }
            val playbackItem =
                if (isServerId) {
                    null
                } else {
                    TraktSyncCache.findPlaybackItem(
                        activity,
                        profileName,
                        activity.contentId,
                        null,
                        null,
                        activity.detail?.imdbId,
                        activity.detail?.tmdbId,
                    )
                }
            Triple(entry, isWatched, playbackItem)
        }
}
