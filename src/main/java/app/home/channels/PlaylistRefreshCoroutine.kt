package app.home.channels

import app.kotlin.SyncCoordinator
import tv.mitalin.iptv.data.ChannelCache
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.ui.home.TvHomeActivity

/**
 * Schedules the periodic refresh of every active playlist and starts an immediate refresh for
 * playlists that have no cached channels or are set to update on app start.
 */
class PlaylistRefreshCoroutine(private val activity: TvHomeActivity) {

    suspend operator fun invoke() {
        val db = AppDatabase.getInstance(activity)
        val playlists = db.playlistDao().getActivePlaylists()

        for (playlist in playlists) {
            // Settings are read per playlist, so each gets its own interval and start-up rule.
            val settings = activity.playlistSettings.getSettings(playlist.id)

            // Schedule the periodic refresh for every playlist
            SyncCoordinator.schedulePlaylistRefresh(
                settings.updateIntervalHours,
                playlist.id,
                activity,
                false,
            )

            // Determine whether we have cached data and whether we should fetch now
            val hasChannels = ChannelCache.getInstance(activity)
                .hasCachedChannels(playlist)
            // Fetch now when nothing is cached yet, or when the playlist asks to update on every
            // app start.
            val shouldSync = hasChannels.not() || settings.updateOnAppStart

            if (shouldSync) {
                // Marked priority only when there are no cached channels to show meanwhile.
                SyncCoordinator.enqueuePlaylistRefreshWithDefaults(
                    context = activity,
                    playlistId = playlist.id,
                    epgOnly = false,
                    isPriority = hasChannels.not(),
                )
            }
        }
    }
}
