package app.settings

import android.content.ActivityNotFoundException
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tv.mitalin.iptv.IptvApplication
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.data.EpgSourceRegistry
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.worker.PlaylistRefreshWorker
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

/**
 * Each instance runs one playlist action picked by kind, so dialogs can take a follow-up action as
 * a plain callback.
 */
internal class PlaylistActionHandler(private val activity: SettingsHubActivity, private val entity: PlaylistEntity, private val kind: Int) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> activity.showPlaylistDetail(entity, null)
            1 -> {
                val applicationContext = activity.applicationContext
                // Runs in the app-wide scope, not the activity's, so the delete still completes if
                // the activity closes after the confirm dialog.
                IptvApplication.appScope.launch(Dispatchers.Main) {
                    // Cancels this playlist's unique EPG import work first, before the playlist
                    // itself is removed.
                    androidx.work.WorkManager.getInstance(applicationContext).cancelUniqueWork("epg-import-${entity.id}")
                    // Signed-in users delete through account sync; otherwise the playlist is
                    // removed only from the local state database.
                    if (AccountSyncManager.isLoggedIn(applicationContext)) {
                        AccountSyncManager.deletePlaylist(applicationContext, entity.id)
                    } else {
                        tv.mitalin.iptv.data.db.PlaylistStateDatabase.get(applicationContext).deletePlaylist(entity.id)
                    }
                }
            }
            2 -> activity.showPlaylistDetail(entity, "detail:${entity.id}:delete")
            3 -> activity.showPlaylistParameters(entity, null)
            4 -> activity.reloadPlaylist(entity, null)
            5 -> activity.runPlaylistAction(entity, null)
            6 -> SettingsHubActivity.openGroupVisibility(activity, entity, false)
            7 -> SettingsHubActivity.openGroupVisibility(activity, entity, true)
            8 -> SettingsHubActivity.openChannelVisibility(activity, entity, false)
            9 -> SettingsHubActivity.openChannelVisibility(activity, entity, true)
            10 -> {
                activity.selectedPlaylistIds.add(entity.id)
                activity.playlistSettings.update(entity.id) { it.copy(refreshStatus = "Updating...") }
                activity.updateLastRefreshText()
                activity.epgSettings.setStatusMessage("EPG update queued (waiting for playlist refresh)...")
                activity.epgStatusView?.text = activity.getEpgStatusSummary()
                // The fourth flag is false only for playlists of type 2.
                PlaylistRefreshWorker.enqueue(activity, entity.id, true, true, entity.type != 2, true)
                Toast.makeText(activity, "Playlist and EPG update queued", Toast.LENGTH_SHORT).show()
            }
            // pendingPickId is set before the picker launches and reset to null if no picker
            // exists, so no stale id stays pending.
            11 -> { activity.pendingPickId = entity.id; try { activity.importM3uLauncher.launch(arrayOf("*/*")) } catch (e: ActivityNotFoundException) { activity.pendingPickId = null; Toast.makeText(activity, "System file picker is not available on this device", Toast.LENGTH_SHORT).show() } }
            // let { Unit } drops the Job so this branch yields Unit like the others.
            12 -> activity.lifecycleScope.launch { activity.exportPlaylistM3u(entity) }.let { Unit }
            // Confirm runs kind 1, the delete; cancel runs kind 2, which reopens the detail page
            // at the delete row.
            13 -> activity.showConfirmDialog("Delete playlist", "Delete ${entity.label}? Cached catalogue data and playlist-specific settings will no longer be used.", "Delete", PlaylistActionHandler(activity, entity, 1), PlaylistActionHandler(activity, entity, 2))
            // Cancelling returns to the name row through kind 23.
            14 -> SettingsHubActivity.showInputValue(activity, "Rename playlist", "Playlist name", entity.label, "Save", PlaylistSettingChangeHandler(entity, activity), PlaylistActionHandler(activity, entity, 23))
            15, 16, 18, 24, 25 -> SettingsHubActivity.showEpgSources(entity, activity)
            17 -> activity.showPlaylistDetail(entity, "detail:${entity.id}:channels")
            19 -> activity.showPlaylistDetail(entity, "detail:${entity.id}:sources")
            // At most 16 sources per playlist: with 16 assigned, only an info row appears. Sources
            // already assigned are not offered, and a pick saves the current ids plus the new one.
            20 -> { activity.pendingCallback = PlaylistActionHandler(activity, entity, 18); activity.showPage(SettingsTab.MESSAGE, "Add EPG source"); val page = activity.createPageLayout(); val registry = EpgSourceRegistry.get(activity); val current = registry.getSourcesForPlaylist(entity.id).map { it.id }.toSet(); if (current.size >= 16) { activity.addTextRow(page, "A playlist can have up to 16 EPG sources. Remove one before adding another.", null); activity.reselectCurrentPage() } else { val available = registry.loadState().sources.filterNot { it.id in current }; available.forEach { source -> SettingsHubActivity.addEpgSourceOption(activity, page, "epgpick:" + source.id, source.name, "Add to ${entity.label}", onClick = { registry.setSelectedForPlaylist(entity.id, current + source.id); activity.startEpgSync(false); activity.showEpgLibrary("epglib:add"); SettingsHubActivity.showEpgSources(entity, activity) }) }; if (available.isEmpty()) activity.addTextRow(page, "No additional sources. Add one in Settings > EPG > EPG sources.", null); activity.reselectCurrentPage() } }
            21 -> activity.showPlaylistDetail(entity, "detail:${entity.id}:groups")
            // Clears every hidden group and saves the account change before the playlist reloads.
            22 -> { activity.onSettingsChanged(); activity.playlistSettings.setHiddenGroups(entity.id, emptySet()); tv.mitalin.iptv.data.AccountSyncManager.saveAccountChange(activity.applicationContext); activity.reloadPlaylist(entity, "groups:unhide_all") }
            23 -> activity.showPlaylistDetail(entity, "detail:${entity.id}:name")
            else -> activity.lifecycleScope.launch { activity.epgStatusView?.text = "Saving playlist and refreshing channels..."; activity.playlistSettings.update(entity.id) { it.copy(xtMaxCon = activity.xtMaxConnectionsInput?.text?.toString()?.trim()?.toIntOrNull() ?: it.xtMaxCon) }; PlaylistRefreshWorker.enqueue(activity, entity.id, true, true, entity.type != 2, true); activity.refreshAfterPlaylistSave(entity.id) }.let { Unit }
        }
    }
}
