/*
 * Maps an integer kind to one playlist action in the settings hub: detail pages, dialogs,
 * deletion, renaming, queued refreshes, file import and EPG source picking. Several kinds build
 * handlers of this same class with other kinds as their callbacks. Kind 13 confirms with kind 1
 * and falls back to kind 2, and kind 14 falls back to kind 23. Refreshes go through
 * PlaylistRefreshWorker, and deletion runs on the application-wide scope.
 */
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
 * Kinds 15, 16, 18, 24 and 25 all open the EPG source picker, and any unlisted kind saves the
 * playlist and refreshes it.
 */
internal class PlaylistActionHandler(private val activity: SettingsHubActivity, private val entity: PlaylistEntity, private val kind: Int) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> activity.showPlaylistDetail(entity, null)
            1 -> {
                val applicationContext = activity.applicationContext
                // Deletion is launched on the application scope, not the activity's lifecycle
                // scope.
                IptvApplication.appScope.launch(Dispatchers.Main) {
                    // The unique EPG import work for this playlist id is cancelled before
                    // deletion, so no queued import for it runs afterwards.
                    androidx.work.WorkManager.getInstance(applicationContext).cancelUniqueWork("epg-import-${entity.id}")
                    // The playlist is removed from this device; signed-in users then push the change
                    // through account sync.
                    deletePlaylist(activity, entity, applicationContext)
                    if (AccountSyncManager.isLoggedIn(applicationContext)) {
                        AccountSyncManager.deletePlaylist(applicationContext, entity.id)
                    }
                }
            }
            2 -> activity.showPlaylistDetail(entity, "detail:${entity.id}:delete")
            3 -> activity.showPlaylistParameters(entity, null)
            4 -> activity.reloadPlaylist(entity, null)
            5 -> activity.runPlaylistAction(entity, "")
            6 -> SettingsHubActivity.openGroupVisibility(activity, entity, false)
            7 -> SettingsHubActivity.openGroupVisibility(activity, entity, true)
            8 -> SettingsHubActivity.openChannelVisibility(activity, entity, false)
            9 -> SettingsHubActivity.openChannelVisibility(activity, entity, true)
            10 -> {
                // The playlist is marked selected and the "Updating..." and EPG status texts are
                // shown at once, before the refresh is queued.
                activity.selectedPlaylistIds.add(entity.id)
                activity.playlistSettings.updateSettings(entity.id) { it.copy(lastRefreshStatusText = "Updating...") }
                activity.updateLastRefreshText()
                activity.epgSettings.setLastUpdateStatus("EPG update queued (waiting for playlist refresh)...")
                activity.epgStatusView?.text = activity.getEpgStatusSummary()
                // The fourth flag is false only for playlists of type 2. The last flag is true
                // here and false in kind 12, which leaves the guide alone.
                PlaylistRefreshWorker.enqueue(activity, entity.id, true, true, entity.type != 2, true)
                Toast.makeText(activity, "Playlist and EPG update queued", Toast.LENGTH_SHORT).show()
            }
            // lastBackTimestamp holds the playlist id: it is set before the picker launches and reset to null if no picker
            // exists, so no stale id stays pending.
            11 -> { activity.lastBackTimestamp = entity.id; try { activity.altPickerLauncher.launch(arrayOf("*/*")) } catch (e: ActivityNotFoundException) { activity.lastBackTimestamp = null; Toast.makeText(activity, "System file picker is not available on this device", Toast.LENGTH_SHORT).show() } }
            // The "Retry catalogue refresh" row: the catalogue is fetched again with the saved
            // settings; the guide is left to its own schedule.
            12 -> {
                PlaylistRefreshWorker.enqueue(activity, entity.id, true, true, entity.type != 2, false)
                Toast.makeText(activity, "Catalogue refresh queued", Toast.LENGTH_SHORT).show()
            }
            // Confirming runs kind 1, which deletes the playlist, and the other handler (kind 2)
            // reopens the detail page on its delete row.
            13 -> activity.showConfirmDialog("Delete playlist", "Delete ${entity.label}? Cached catalogue data and playlist-specific settings will no longer be used.", "Delete", PlaylistActionHandler(activity, entity, 1), PlaylistActionHandler(activity, entity, 2))
            // The fallback handler, kind 23, returns to the playlist's name detail page.
            14 -> SettingsHubActivity.showInputValue(activity, "Rename playlist", "Playlist name", entity.label, "Save", PlaylistSettingChangeHandler(entity, activity), PlaylistActionHandler(activity, entity, 23), 64)
            15, 16, 18, 24, 25 -> SettingsHubActivity.openEpgSourcePicker(entity, activity)
            17 -> activity.showPlaylistDetail(entity, "detail:${entity.id}:channels")
            19 -> activity.showPlaylistDetail(entity, "detail:${entity.id}:sources")
            // A kind-18 handler is stored as the pending callback. With 16 or more linked sources,
            // only the limit message is shown. Otherwise every registry source not yet linked is
            // listed, and choosing one saves the current ids plus that id, starts an EPG sync and
            // reopens the picker.
            20 -> { activity.pendingCallback = PlaylistActionHandler(activity, entity, 18); activity.showPage(SettingsTab.MESSAGE, "Add EPG source"); val page = activity.createPageLayout(); val registry = EpgSourceRegistry.get(activity); val current = registry.getSourcesForPlaylist(entity.id).map { it.id }.toSet(); if (current.size >= 16) { activity.addTextRow(page, "A playlist can have up to 16 EPG sources. Remove one before adding another.", null); activity.reselectCurrentPage() } else { val available = registry.loadState().sources.filterNot { it.id in current }; available.forEach { source -> activity.addSettingRow(page, "epgpick:" + source.id, source.name, "Add to ${entity.label}", action = { registry.setPlaylistSelections(entity.id, (current + source.id).toList(), true, true); activity.startEpgSync(false); SettingsHubActivity.openEpgSourcePicker(entity, activity) }) }; if (available.isEmpty()) activity.addTextRow(page, "No additional sources. Add one in Settings > EPG > EPG sources.", null); activity.reselectCurrentPage() } }
            21 -> activity.showPlaylistDetail(entity, "detail:${entity.id}:groups")
            // Hidden group ids are cleared for this playlist and the account change is saved
            // before the reload tagged "groups:unhide_all".
            22 -> { activity.onSettingsChanged(); activity.playlistSettings.updateSettings(entity.id) { it.copy(hiddenGroupIds = emptySet()) }; tv.mitalin.iptv.data.AccountSyncManager.saveAccountChange(activity.applicationContext); activity.reloadPlaylist(entity, "groups:unhide_all") }
            23 -> activity.showPlaylistDetail(entity, "detail:${entity.id}:name")
            else -> { activity.epgStatusView?.text = "Saving playlist and refreshing channels..."; PlaylistRefreshWorker.enqueue(activity, entity.id, true, true, entity.type != 2, true); activity.reloadPlaylist(entity, null) }
        }
    }
}
