/*
 * Opens the detail page for the playlist with the given id and restores the last focused row. When
 * the id is null or no playlist is found, the playlist list is shown instead.
 */
package app.settings

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

class PrimaryPlaylistOpenCoroutine(
    private val activity: SettingsHubActivity,
    private val id: Long?) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val primary = withContext(Dispatchers.IO) {
            // A null id skips the database lookup, so primary stays null.
            id?.let { activity.database.playlistDao().getById(it) }
        }
        if (primary != null) {
            activity.showPlaylistDetail(primary, activity.lastFocusKey)
        } else {
            activity.showPlaylists(null)
        }
    }
}
