/*
 * Saves access to a file URI for a playlist off the main thread. On success it notifies the
 * activity and reopens the playlist detail with a retry key.
 */
package app.settings

import android.net.Uri
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

class SaveFileAccessAction(
    private val activity: SettingsHubActivity,
    private val playlistId: Long?,
    private val uri: Uri
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val entity = playlistId?.let { id ->
            withContext(Dispatchers.IO) { ResolvePlaylistUriJob(activity, id, uri).run() }
        }
        // A null playlistId skips the job and ends here, just as a failed resolve does.
        if (entity == null) Toast.makeText(
            activity,
            "Could not save access to this file",
            Toast.LENGTH_SHORT
        ).show() else {
            activity.onSettingsChanged()
            activity.showPlaylistDetail(entity, "detail:$playlistId:retry")
        }
    }
}
