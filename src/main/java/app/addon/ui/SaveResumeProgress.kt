/*
 * Deletes the resume record for one content id and unfinished records that match the series key
 * prefix. Then, for series ids that are not server ids, it marks the series caught up in the Trakt
 * sync cache for the active profile. save() suspends, so it must run in a coroutine, and both
 * deletions finish before the cache is touched.
 */
package app.addon.ui

import android.content.Context
import app.tracking.TraktSyncCache
import tv.mitalin.iptv.addon.MetaDetail
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.server.ServerIdCodec

class SaveResumeProgress(
    private val appContext: ContentMenuBuilder,
    private val contentId: String,
    private val seriesId: String,
    private val detail: MetaDetail?,
    private val progress: NextUpEpisode
) {

    /**
     * Looked up on each access through the database instance, using the builder's context.
     */
    private val dao get() = AppDatabase.getInstance(appContext.context).resumeDao()

    suspend fun save() {
        val d = dao
        d.deleteByContentId(contentId)

        // Clear other unfinished episodes from this series in Continue Watching
        d.deleteOtherUnfinishedForSeries("addon_series_$seriesId:", "__none__")

        // Also mark the series as caught up
        if (!ServerIdCodec.isServerId(seriesId)) {
            // A missing preference falls back to "Default".
            val profile = (appContext.context.getSharedPreferences("profile_prefs", Context.MODE_PRIVATE)
                .getString("active_profile", "Default")) ?: "Default"
            // The cache is loaded for the profile before IDs are resolved or the caught-up mark is
            // written.
            TraktSyncCache.ensureLoaded(appContext.context, profile)
            val (cTmdbId, iId) = TraktSyncCache.resolveIds(detail?.tmdbId, seriesId, detail?.imdbId)
            // The series is marked caught up through the episode before progress.episode, with a
            // floor of 0: season 3, episode 5 records episode 4, and episode 0 records 0.
            TraktSyncCache.markCaughtUp(appContext.context, profile, seriesId, cTmdbId, iId,
                progress.season, maxOf(progress.episode - 1, 0), null)
        }
    }
}
