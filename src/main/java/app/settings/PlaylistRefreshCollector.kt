/*
 * Collects the WorkManager states of one playlist's refresh work and keeps the settings hub in
 * step. An empty list means no work is queued or running. In that case any open refresh run is
 * closed as interrupted, and a status still starting with Updating is replaced. Otherwise the
 * status view shows running or queued.
 */
package app.settings

import androidx.work.WorkInfo
import app.playlist.StatusTextUpdate
import kotlinx.coroutines.flow.FlowCollector
import tv.mitalin.iptv.data.PlaylistSettingsStore
import tv.mitalin.iptv.data.RefreshLogStore
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

class PlaylistRefreshCollector(
    private val repository: RefreshLogStore,
    private val hub: SettingsHubActivity,
    private val playlist: PlaylistEntity,
) : FlowCollector<List<WorkInfo>> {
    override suspend fun emit(value: List<WorkInfo>) {
        val workInfos = value
        val snapshot = repository.currentRunId()
        if (workInfos.isEmpty()) {
            hub.refreshingPlaylistIds.remove(playlist.id)
            // An empty run id means no run is recorded as open, so there is nothing to finish.
            if (snapshot.length > 0) {
                repository.finishRun(snapshot, "Previous playlist refresh interrupted", "Interrupted")
            }
            val settings = hub.playlistSettings
            PlaylistSettingsStore.activeRefreshes.remove(playlist.id)
            val current = settings.get(playlist.id)
            if (current.lastRefreshStatusText.startsWith("Updating")) {
                settings.update(playlist.id, StatusTextUpdate("Previous playlist refresh interrupted", 11))
            }
        }
        // This is called on every emission, after the cleanup above, so the hub sees the removed
        // ids.
        hub.updateRefreshState()
        if (workInfos.isNotEmpty()) {
            val view = hub.refreshStatusView
            if (view != null) {
                val running = workInfos.any { it.state == WorkInfo.State.RUNNING }
                // One running item is enough for the Refreshing text; the text reads queued only
                // when none is running.
                view.text = if (running) "Refreshing catalogue…" else "Catalogue refresh queued"
            }
        }
    }
}
