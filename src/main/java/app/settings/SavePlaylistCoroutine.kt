/*
 * Runs RemoveEpgSourceCoroutine for the playlist on the IO dispatcher. Back on the caller's
 * context, it starts an EPG sync and opens the EPG source picker.
 */
package app.settings

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

suspend fun savePlaylist(
    name: String,
    playlist: PlaylistEntity,
    activity: SettingsHubActivity
) {
    withContext(Dispatchers.IO) {
        RemoveEpgSourceCoroutine(name, playlist, activity).invoke(this)
    }
    activity.startEpgSync(true)
    SettingsHubActivity.openEpgSourcePicker(playlist, activity)
}
