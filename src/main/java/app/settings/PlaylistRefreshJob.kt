package app.settings

import app.kotlin.SyncCoordinator
import tv.mitalin.iptv.data.PlaylistRefreshStore
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

/** Collects the refresh work state of one playlist. */
class PlaylistRefreshJob(private val activity: SettingsHubActivity, private val playlist: PlaylistEntity) {

    /**
     * This suspends for as long as the work-info flow emits. Each refresh state is passed to
     * RefreshStatusCollector with this playlist's store.
     */
    suspend fun run() {
        val store = PlaylistRefreshStore(activity.applicationContext, playlist.id)
        SyncCoordinator.workInfoFlow(activity.applicationContext, playlist.id)
            .collect {
                // Every change of the refresh work redraws the page's sync status line.
                if (!activity.isFinishing && !activity.isDestroyed) activity.updateLastRefreshText()
            }
    }
}
