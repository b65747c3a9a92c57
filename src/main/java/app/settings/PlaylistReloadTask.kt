/*
 * Removes an EPG source through RemoveEpgSourceTask on the IO dispatcher, then starts an EPG sync
 * and reopens the playlist's EPG sources page. Because this happens only after the removal
 * returns, both the sync and the page reflect the removal.
 */
package app.settings

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

internal class PlaylistReloadTask(
    private val source: String,
    private val playlist: PlaylistEntity,
    private val activity: SettingsHubActivity
) {
    suspend fun run() {
        withContext(Dispatchers.IO) {
            RemoveEpgSourceTask(source, playlist, activity).run()
        }
        activity.startEpgSync(true)
        SettingsHubActivity.showEpgSources(playlist, activity)
    }
}
