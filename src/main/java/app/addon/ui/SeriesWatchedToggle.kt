/*
 * Marks a whole series watched or unwatched, then spreads the change and refreshes the screen.
 * SeriesResumeSyncJob runs on the IO dispatcher and is awaited first. For profiles that are not
 * server ids, the episodes are grouped by season and sent to ScrobbleSync one season at a time.
 * After that, account sync is notified, playback state reloads and a toast confirms.
 */
package app.addon.ui

import android.content.Context
import android.widget.Toast
import app.tracking.ScrobbleSync
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.addon.MetaVideo
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.server.ServerIdCodec
import tv.mitalin.iptv.ui.addon.AddonDetailActivity

suspend fun AddonDetailActivity.seriesWatchedToggle(
    profileId: String,
    videos: List<MetaVideo>,
    watched: Boolean
) {
    withContext(Dispatchers.IO) {
        SeriesResumeSyncJob(this@seriesWatchedToggle, watched, videos, profileId).invoke()
    }

    if (!ServerIdCodec.isServerId(profileId)) {
        // When unmarking, the activity's own episode list is used instead of the passed videos.
        val episodes = if (watched) videos else this.episodes
        // Season number to its episode numbers, skipping entries without valid numbering.
        val episodeIds = episodes.mapNotNull { video ->
            val season = video.season
            val episode = video.episode ?: video.number
            // Examples: season 1 with no episode but number 2 is kept as (1, 2); season 0, episode
            // 3 is kept; episode 0 or a negative season is dropped.
            if (season == null || episode == null || season < 0 || episode <= 0) null
            else season to episode
        }.groupBy({ it.first }, { it.second })
        val syncInfo = buildTrackingItem(profileId)
        val prefs = getSharedPreferences("profile_prefs", Context.MODE_PRIVATE)
        val profileName = prefs.getString("active_profile", "Default") ?: "Default"
        if (syncInfo != null && syncInfo.hasValidIds()) {
            // Clearing isEpisode makes the tracking item describe the series rather than a single
            // episode.
            val episodeInfo = syncInfo.copy(isEpisode = false)
            val ctx = applicationContext
            // This launch is not awaited, so the reload and toast below run before remote marking
            // finishes. The application context is used so the background work does not reference
            // the activity.
            ScrobbleSync.ioScope.launch {
                episodeIds.forEach { (season, numbers) -> ScrobbleSync.markSeasonWatched(ctx, episodeInfo, season, numbers, watched) }
            }
        }
    }

    AccountSyncManager.notifyWatchedChanged(this)
    loadPlaybackState()
    Toast.makeText(
        this,
        if (watched) "Series marked as watched" else "Series marked as unwatched",
        Toast.LENGTH_SHORT
    ).show()
}
