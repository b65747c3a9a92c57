package app.settings

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

/**
 * Coroutine body: updates the playlists on the IO dispatcher, then resets the
 * screen and reopens the playlist reorder view.
 */
internal suspend fun refreshSettingsJob(
    playlists: ArrayList<PlaylistEntity>,
    activity: SettingsHubActivity
) {
    // Reindexing runs on IO. The reset and reorder view wait for it to finish, so they see the
    // rewritten sort orders.
    withContext(Dispatchers.IO) {
        SettingsHubActivity.reindexPlaylistSortOrders(playlists, activity.prefsManager)
    }
    activity.onSettingsChanged()
    // The coroutine may resume after the activity has ended, so the view is not reopened then.
    if (!activity.isFinishing && !activity.isDestroyed) activity.showPlaylistReorder()
}
