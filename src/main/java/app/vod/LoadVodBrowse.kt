/*
 * Chooses the active VOD playlist for a VodBrowseActivity and fills its home screen with rows, a
 * full grid or an empty-state message. Playlists are read on the IO dispatcher, filtered by type
 * and by the active profile's VOD permission, and the selected id is resolved from the intent,
 * saved preferences or the playlist list. Rows then come either from the static session snapshot
 * or from buildRows on IO. The function writes shared activity state (playlists, playlistId,
 * hasMoreRows, currentContentKey, the lookup maps) and the companion sessionCache. View updates
 * run on the caller's context after each withContext, so that context must allow view access.
 */
package app.vod

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.PlaylistSettingsStore
import tv.mitalin.iptv.data.ProfileRepository
import tv.mitalin.iptv.data.worker.PlaylistRefreshWorker
import tv.mitalin.iptv.ui.vod.VodBrowseActivity

suspend fun loadVodBrowse(activity: VodBrowseActivity, forceRefresh: Boolean) {
    val allPlaylists = withContext(Dispatchers.IO) {
        AppDatabase.getInstance(activity).playlistDao().getAllOrdered()
    }
    val profiles = ProfileRepository(activity)
    // Only playlists with type 0 or 3 that the active profile may use for VOD stay in the list,
    // and all later selection is made from this filtered list.
    activity.playlists = allPlaylists.filter { playlist ->
        (playlist.type == 0 || playlist.type == 3) &&
            profiles.isVodAllowed(profiles.getActiveProfile(), playlist.id)
    }


    val profileId = profiles.getActiveProfile()
    val prefs = activity.getSharedPreferences("vod_prefs", Context.MODE_PRIVATE)
    // The per-profile key wins over the shared key. For example, if profile 2 has
    // "selected_playlist_id_2" = 7 and the shared key holds 5, savedId is 7. If neither key
    // exists, savedId is 0.
    val savedId = if (prefs.contains("selected_playlist_id_$profileId")) {
            prefs.getLong("selected_playlist_id_$profileId", 0)
        } else {
            prefs.getLong("selected_playlist_id", 0)
        }
    val playlists = activity.playlists
    // An intent-supplied id counts only when it is positive and still present after filtering.
    // Otherwise it is null, and selection falls through to the saved id.
    val explicitId = if (activity.playlistFromIntent && activity.playlistId > 0) {
                activity.playlistId.takeIf { id -> playlists.any { it.id == id } }
            } else {
                null
            }
    // An explicit selection wins, then the saved one, then the primary (or first) playlist.
    activity.playlistId = when {
        explicitId != null -> explicitId
        playlists.any { it.id == savedId } -> savedId
        // With no explicit or saved match, the first playlist flagged primary is chosen, or else
        // the first in the list. An empty list gives 0L.
        playlists.isNotEmpty() -> (playlists.firstOrNull { it.isPrimary } ?: playlists.first()).id
        else -> 0L
    }
    activity.updatePlaylistSelector()

        // The snapshot is reused only when profile, playlist and content type all match and the
        // profile is still allowed VOD for this playlist.
        val browseKey = VodHomeSnapshotKey(profileId, activity.playlistId, activity.contentType)
        val homeCandidate = VodBrowseActivity.sessionCache?.takeIf { cache ->
            cache.key == browseKey &&
                profiles.isVodAllowed(profiles.getActiveProfile(), activity.playlistId)
        }
        // The snapshot applies only while the adapter is empty, so rows already on screen are
        // never replaced. Restoring the maps before updateRows keeps the row data and lookups
        // consistent, and the early return skips buildRows.
        if (homeCandidate != null && activity.homeAdapter.rows.isEmpty()) {
            activity.vodStreamsById = homeCandidate.vodById
            activity.cachedBackdrops = homeCandidate.seriesById
            activity.emptyState.visibility = View.GONE
            activity.recyclerRows.visibility = View.VISIBLE
            activity.homeAdapter.updateRows(homeCandidate.rows)
            // If hasMoreRows is false or the refresh isn't forced, the list is reset to the top
            // and given initial focus. A forced refresh with hasMoreRows already true keeps the
            // position and only refocuses when no load is running.
            if (!activity.hasMoreRows || !forceRefresh) {
                activity.hasMoreRows = true
                (activity.recyclerRows.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(0, 0)
                activity.homeAdapter.requestInitialFocus()
            } else if (!activity.isLoadingRows) {
                activity.homeAdapter.refocusSelected()
            }
            activity.reloadHomeRows()
            return
        }

        // buildRows calls this lambda on a catalogue failure. The captured flag is read after
        // withContext returns, to choose the empty-state message.
        var catalogFetchFailed = false
        val allRows = withContext(Dispatchers.IO) {
            activity.buildRows(activity.contentType, activity.playlistId) { catalogFetchFailed = true }
        }

        if (allRows.isEmpty()) {
            if (activity.gridVisible) {
                activity.exitFullGrid()
            }
            activity.homeAdapter.updateRows(emptyList())
            activity.recyclerRows.visibility = View.GONE
            activity.emptyState.visibility = View.VISIBLE
            // A background sync counts if the worker lists this playlist or its stored status text
            // is "Updating...". It is checked before catalogFetchFailed, so the syncing message
            // wins.
            val isBackgroundRefresh =
                activity.playlistId > 0 &&
                    (
                        PlaylistRefreshWorker.activePlaylistIds.contains(activity.playlistId) ||
                            PlaylistSettingsStore(activity)
                                .getSettings(activity.playlistId)
                                .lastRefreshStatusText == "Updating..."
                        )
            if (isBackgroundRefresh) {
                activity.textEmptyTitle.text = if (activity.contentType == "series") "Syncing Series\u2026" else "Syncing Movies\u2026"
                activity.textEmptyMessage.text = "Your VOD catalogue is downloading in the background and will appear automatically."
            } else if (catalogFetchFailed) {
                activity.textEmptyTitle.text = if (activity.contentType == "series") "Could not load Series" else "Could not load Movies"
                activity.textEmptyMessage.text = "Open this playlist in Settings to check it or retry the catalogue refresh."
            } else {
                activity.textEmptyTitle.text = if (activity.contentType == "series") "No Series Available" else "No Movies Available"
                activity.textEmptyMessage.text = "Check your playlist configuration or select a different playlist."
            }
            activity.showPreview(null, "", null, "", "", "", "", "")

            // Focus is restored only on a TV device (by UI mode, or the leanback or television
            // feature) and only when rows aren't loading.
            val isTv = (activity.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager)
                ?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
                activity.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
                activity.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
            if (isTv && !activity.isLoadingRows) {
                activity.restoreFocus()
            }
        } else {
            // A pending content key moves the continue-watching row to the matching item. The key
            // is cleared whether or not a match is found.
            if (activity.currentContentKey != null) {
                val cw = allRows.firstOrNull { it.key == "continue_watching" }
                if (cw != null) {
                    val idx = cw.items.indexOfFirst { VodBrowseActivity.playbackKey(it) == activity.currentContentKey }
                    if (idx >= 0) {
                        activity.homeAdapter.setRowPosition(idx, cw.key)
                    }
                }
                activity.currentContentKey = null
            }
            activity.emptyState.visibility = View.GONE
            activity.homeAdapter.updateRows(allRows)
            // Only a non-empty build is snapshotted, together with the maps as buildRows left
            // them.
            VodBrowseActivity.sessionCache = VodHomeSnapshot(browseKey, allRows, activity.vodStreamsById, activity.cachedBackdrops)
            if (!activity.gridVisible) {
                activity.recyclerRows.visibility = View.VISIBLE
                if (!activity.hasMoreRows || !forceRefresh) {
                    activity.hasMoreRows = true
                    (activity.recyclerRows.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(0, 0)
                    activity.homeAdapter.requestInitialFocus()
                } else if (!activity.isLoadingRows) {
                    activity.homeAdapter.refocusSelected()
                }
            } else {
                // While the full grid is shown, the rows stay hidden. Watched keys are reloaded on
                // IO, and the grid redraws only when the set changed.
                activity.recyclerRows.visibility = View.GONE
                activity.fullCategoryContainer.visibility = View.VISIBLE
                val watchedIds = withContext(Dispatchers.IO) {
                    activity.loadContinueWatchingContentIds()
                }
                val gridAdapter = activity.fullGridAdapter
                if (gridAdapter.watchedKeys != watchedIds) {
                    gridAdapter.watchedKeys = watchedIds
                    gridAdapter.notifyDataSetChanged()
                }
                if (!activity.isLoadingRows) {
                    activity.recyclerFullGrid.requestFocus()
                }
            }
        }
    }
