/*
 * Queues a refresh of every active playlist, then reports it on the settings screen. Playlists are
 * loaded on the IO dispatcher, and the loop and UI work run back on the caller's context. Each
 * playlist is marked selected, shown as updating and handed to PlaylistRefreshWorker.
 */
package app.settings

import android.content.Context
import android.widget.Toast
import app.epg2.EpgFilterPredicate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.worker.PlaylistRefreshWorker
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

class UpdateAllPlaylistsJob(
    private val activity: SettingsHubActivity,
    private val context: Context?
): suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
                val playlists = withContext(Dispatchers.IO) {
                    AppDatabase.getInstance(activity).playlistDao().getActivePlaylists()
                }
                val ipIter = playlists.iterator()
                while (ipIter.hasNext()) {
                    val ip = ipIter.next()
                    activity.selectedKeys.add(ip.id)
                    activity.playlistSettings.updateSettings(ip.id) { it.copy(lastRefreshStatusText = "Updating...") }
                    // context is only dereferenced inside the loop, so a null context throws only
                    // when at least one playlist is active.
                    PlaylistRefreshWorker.enqueue(context!!, ip.id, true, true, ip.type != 2, true)
                }
                // The EPG status is set even when the activity is closing; only the view updates
                // and the toast are skipped.
                activity.epgSettings.setLastUpdateStatus("EPG update queued (waiting for playlist refresh)...")
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    activity.updatePlaylistStatus()
                    if (activity.epgStatusView != null) {
                        activity.epgStatusView!!.setText(activity.getEpgStatusSummary())
                    }
                    Toast.makeText(activity, "All playlist and EPG updates queued", Toast.LENGTH_SHORT).show()
                }
            }
}
