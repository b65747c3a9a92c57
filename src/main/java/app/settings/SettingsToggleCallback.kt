/*
 * Routes one-argument callbacks from the settings hub to the action for a single row, chosen by
 * the caseIndex fixed at construction. Each call to invoke casts its argument to the type that
 * case expects: Boolean, Number, Uri, String, a playlist list or a WorkInfo list. It then acts on
 * the SettingsHubActivity it was given. Most cases only store a flag through the activity's
 * putBooleanPref helper. Others also call onSettingsChanged, rewrite a row's value label, rebuild
 * a page focused on a row key, or reset shared state for diagnostic logging, cloud sync, EPG
 * updates and the update banner.
 */
package app.settings

import android.app.AlertDialog
import android.content.Context
import android.net.Uri
import android.widget.TextView
import android.widget.Toast
import androidx.work.WorkInfo
import androidx.work.WorkManager
import okhttp3.Call
import kotlin.jvm.internal.Lambda
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import tv.mitalin.iptv.R
import tv.mitalin.iptv.IptvApplication
import tv.mitalin.iptv.data.AccountApiClient
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.data.ChannelHelper
import tv.mitalin.iptv.data.DiagnosticLog
import tv.mitalin.iptv.data.GroupSettingsStore
import tv.mitalin.iptv.data.worker.EpgSyncWorker
import tv.mitalin.iptv.data.worker.MediaCategorySyncWorker
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.ui.settings.SettingsHubActivity
import tv.mitalin.iptv.util.AppUpdater

// Callback for settings rows of the hub screen; caseIndex selects which setting it handles.
class SettingsToggleCallback(
    val activity: SettingsHubActivity,
    val caseIndex: Int
) : Lambda<Any?>(1), Function1<Any?, Any?> {

    /**
     * Each branch casts p1 without checking, so a callback built with a caseIndex that does not
     * match its argument type throws ClassCastException. Every branch returns Unit.
     */
    override fun invoke(p1: Any?): Any? {
        when (caseIndex) {
            0 -> {
                val `value` = p1 as Boolean
                activity.prefsManager.setStartupLiveGroupEveryOpen(`value`)
                return Unit
            }
            1 -> {
                val uri = p1 as Uri
                val context = activity.getApplicationContext()
                // The picked folder Uri is handed to a FolderPickCallback with index 1 on the Main
                // dispatcher of the app-wide scope, so that work runs on the UI thread.
                IptvApplication.appScope.launch(Dispatchers.Main) { FolderPickCallback<Uri?>(activity, 1).onActivityResult(uri) }
                return Unit
            }
            2 -> {
                val newPlaylists = p1 as List<*>
                // The dirty mark and the new playlist list are set first, so the EPG summary and
                // the rebuilt pages below read the new playlists; filterIsInstance drops any
                // element that is not a PlaylistEntity.
                activity.dirty = true
                activity.playlists = newPlaylists.filterIsInstance<PlaylistEntity>()
                val epgView = activity.epgStatusView
                // The status row is refreshed only while it is attached; a detached view left from
                // an older page is not touched.
                if (epgView != null && epgView.isAttachedToWindow()) {
                    epgView.setText(activity.getEpgStatusSummary())
                }
                val currentTab = activity.currentPage
                val views = activity.navViewsByKey
                if (currentTab === SettingsTab.PLAYLISTS) {
                    // The focused view is matched by identity against navViewsByKey to recover its
                    // row key, so the rebuilt page can refocus the same row; with no focus or no
                    // match, the playlists page falls back to the "playlist:add" row.
                    val focused = activity.getCurrentFocus()
                    val key = if (focused == null) null else views.entries.firstOrNull { entry ->
                        entry.value === focused
                    }?.key
                    activity.showPlaylists(key ?: "playlist:add")
                } else if (currentTab === SettingsTab.CUSTOM_GROUPS) {
                    val focused = activity.getCurrentFocus()
                    // Same identity lookup as for playlists, but a missing key is passed on as
                    // null.
                    val key = if (focused == null) null else views.entries.firstOrNull { entry ->
                        entry.value === focused
                    }?.key
                    activity.showCustomGroups(key)
                }
                return Unit
            }
            3 -> {
                val infos = p1 as List<WorkInfo>?
                val activeRunId = activity.epgSettings.getActiveRunId()
                // activeInfo is the WorkInfo whose id string equals the stored active run id, or
                // null when the list is null or has no such entry.
                val activeInfo = infos?.firstOrNull { info -> info.id.toString() == activeRunId }
                // A blank stored id means no run is marked active, so nothing is checked.
                if (!activeRunId.isBlank()) {
                    val isWorkerRunning = EpgSyncWorker.isRunning()
                    if (!isWorkerRunning) {
                        val serviceId = EpgSyncWorker.instance?.id
                        var serviceIdValue: String? = null
                        if (serviceId != null) {
                            serviceIdValue = serviceId.toString()
                        }
                        // The stored run counts as stale only if the live worker's id differs from
                        // it (or there is no worker), the WorkInfo is missing or not RUNNING, and
                        // more than 10000 ms have passed since active_run_started_at. For example,
                        // a run started 12 s ago with no info is cleared, and one started 8 s ago
                        // is kept. A missing start time reads as 0, so the age is huge and passes
                        // the limit.
                        val workerOutRank = serviceIdValue != activeRunId
                        val infoFinished = activeInfo == null || activeInfo.state !== WorkInfo.State.RUNNING
                        if (workerOutRank && infoFinished && System.currentTimeMillis() - activity.epgSettings.prefs.getLong("active_run_started_at", 0L) > 10000L) {
                            // Only the run marker and the status message change; the stored guide
                            // data is not touched here.
                            activity.epgSettings.setActiveRunId("")
                            activity.epgSettings.setLastUpdateStatus("Previous EPG update interrupted; existing guide retained")
                        }
                    }
                }
                return Unit
            }
            4 -> {
                val `value` = p1 as Boolean
                val context = activity
                // The flag is saved in diagnostic_log_prefs first, and then DiagnosticLog gets the
                // application context and the new state.
                val diagPrefs = context.getApplicationContext().getSharedPreferences("diagnostic_log_prefs", Context.MODE_PRIVATE)
                diagPrefs.edit().putBoolean("diagnostic_logging_enabled", `value`).apply()
                DiagnosticLog.appContext = context.getApplicationContext()
                DiagnosticLog.setLoggingEnabled(`value`)
                if (!`value`) {
                    // Turning logging off empties the pending buffer while holding bufferLock, so
                    // queued lines are dropped.
                    synchronized(DiagnosticLog.bufferLock) {
                        DiagnosticLog.pending.clear()
                    }
                } else {
                    DiagnosticLog.log("diag", 30, "logging enabled", "diag")
                }
                // The delete prompt appears only when logging was turned off and log files exist.
                // Every path ends by reopening the About page on the diagnostic toggle row; in the
                // prompt case this happens after either button is pressed.
                if (!`value` && DiagnosticLog.getLogFiles(activity).isNotEmpty()) {
                    AlertDialog.Builder(activity)
                        .setTitle("Delete stored logs?")
                        .setMessage("Diagnostic logging is now off. Do you also want to delete the logs already stored on this device?")
                        .setPositiveButton("Delete") { _, _ ->
                            DiagnosticLog.getLogFiles(activity).forEach { it.delete() }
                            activity.showAbout("about:diag_toggle")
                        }
                        .setNegativeButton("Keep") { _, _ -> activity.showAbout("about:diag_toggle") }
                        .show()
                } else {
                    activity.showAbout("about:diag_toggle")
                }
                return Unit
            }
            5 -> {
                val `value` = p1 as Boolean
                // Automatic sync of app changes depends on cloud sync: while cloud sync is off,
                // the value is not stored and the user is sent to the cloud sync row instead.
                if (!activity.prefsManager.isAccountWebSyncEnabled()) {
                    Toast.makeText(activity, "Turn on cloud sync to sync app changes automatically", Toast.LENGTH_SHORT).show()
                    activity.showAccountSettings("account:web_sync")
                } else {
                    activity.putBooleanPref(activity.prefsManager.prefs, "sync_app_changes_automatically", `value`)
                }
                return Unit
            }
            6 -> {
                val `value` = p1 as Boolean
                val context = activity
                if (`value`) {
                    // Enabling stores the flag and a status line before
                    // AccountSyncManager.onActivityAttached is called with this activity.
                    activity.putBooleanPref(activity.prefsManager.prefs, "account_web_sync_enabled", true)
                    activity.prefsManager.setLastAccountSyncStatus("Cloud sync is on for this device")
                    AccountSyncManager.onActivityAttached(context)
                } else {
                    // Disabling writes the flag directly to iptv_player_prefs and resets the sync
                    // session, then stops outstanding work step by step.
                    context.getSharedPreferences("iptv_player_prefs", Context.MODE_PRIVATE).edit().putBoolean("account_web_sync_enabled", false).apply()
                    AccountSyncManager.resetSession()
                    // Take a snapshot under the lock, then cancel outside of it
                    val seenKeys = AccountApiClient.baseHttpClient.dispatcher.let { dispatcher ->
                        dispatcher.runningCalls() + dispatcher.queuedCalls()
                    }
                    // Every running and queued call on the account client's dispatcher is
                    // cancelled, taken from one combined list.
                    for (item in seenKeys) {
                        (item as Call).cancel()
                    }
                    // Removing syncRunnable from the handler keeps an already scheduled sync from
                    // running later.
                    AccountSyncManager.handler.removeCallbacks(AccountSyncManager.syncRunnable)
                    // Any failure while cancelling the named unique works and the tagged
                    // media-category work is swallowed, so the job cancel and the status update
                    // below still run.
                    try {
                        val wm = WorkManager.getInstance(context.applicationContext)
                        wm.cancelUniqueWork("account-settings-upload")
                        wm.cancelUniqueWork("sports-profile-sync")
                        wm.cancelUniqueWork("sports-profile-sync-periodic")
                        wm.cancelAllWorkByTag(MediaCategorySyncWorker::class.java.getName())
                    } catch (ignored: Throwable) {
                    }
                    val pending = activity.pendingJob
                    if (pending != null) {
                        pending.cancel(null)
                    }
                    activity.prefsManager.setLastAccountSyncStatus("Cloud sync is off on this device")
                }
                // Both branches rebuild the account page focused on the cloud sync row, so it
                // shows the new state.
                activity.showAccountSettings("account:web_sync")
                return Unit
            }
            7 -> {
                val `value` = p1 as Boolean
                val context = activity
                val applicationContext = context.getApplicationContext()
                // Turning the banner off also hides it at once and clears the downloading and
                // error state in AppUpdater.state; turning it on starts a new banner check.
                applicationContext.getSharedPreferences("app_update_banner_prefs", Context.MODE_PRIVATE).edit().putBoolean("banner_enabled", `value`).apply()
                if (!`value`) {
                    AppUpdater.state.update { it.copy(showBanner = false, isDownloading = false, errorMessage = null) }
                } else {
                    AppUpdater.startBannerCheck(applicationContext)
                }
                return Unit
            }
            8 -> {
                val sortMode = (p1 as Number).toInt()
                activity.appearanceSettings.setGroupsSort(sortMode)
                activity.onSettingsChanged()
                val views = activity.navViewsByKey
                // The label comes from the value read back after storing, so it matches what
                // setGroupsSort kept: 1 shows "By name", and any other value shows "By order in
                // playlist".
                val sortLabel = if (activity.appearanceSettings.getGroupsSort() == 1) "By name" else "By order in playlist"
                val sortView = views.get("appearance:group_sort")
                // The row's value TextView is kept as a tag on the row view; if the row or the tag
                // is missing, the label update is skipped.
                val sortValue = if (sortView == null) null else sortView.getTag(R.fraction.row_value_tag) as? TextView
                sortValue?.setText(sortLabel)
                return Unit
            }
            9 -> {
                val `value` = p1 as Boolean
                // Cases 9 to 13 each store one Boolean under a fixed key in the appearance
                // preferences via putBooleanPref, with no page rebuild here.
                activity.putBooleanPref(activity.appearanceSettings.preferences, "show_all_playlists", `value`)
                return Unit
            }
            10 -> {
                val `value` = p1 as Boolean
                activity.putBooleanPref(activity.appearanceSettings.preferences, "show_favourites", `value`)
                return Unit
            }
            11 -> {
                val `value` = p1 as Boolean
                activity.putBooleanPref(activity.appearanceSettings.preferences, "show_recent", `value`)
                return Unit
            }
            12 -> {
                val `value` = p1 as Boolean
                activity.putBooleanPref(activity.appearanceSettings.preferences, "show_all_channels", `value`)
                return Unit
            }
            13 -> {
                val `value` = p1 as Boolean
                activity.putBooleanPref(activity.appearanceSettings.preferences, "highlight_current_group", `value`)
                return Unit
            }
            14 -> {
                val channelSort = (p1 as Number).toInt()
                // The stored value is clamped to 0..1, so 5 stores 1 and -1 stores 0, but the
                // branch below compares the unclamped value.
                activity.appearanceSettings.preferences.edit().putInt("channels_sort", channelSort.coerceIn(0, 1)).apply()
                val favouritesGroupSettings = GroupSettingsStore(activity)
                // When channels sort by name (value 1), the favourites group (key
                // "__favourites__", id 0) is also set to sort mode 1. Switching away resets
                // favourites to 0 only while it is still at 1, so any other mode chosen for
                // favourites is kept.
                if (channelSort == 1) {
                    favouritesGroupSettings.setSortMode(0L, 1, "__favourites__")
                } else if (favouritesGroupSettings.getSettings("__favourites__", 0L).sortMode == 1) {
                    favouritesGroupSettings.setSortMode(0L, 0, "__favourites__")
                }
                activity.onSettingsChanged()
                val views = activity.navViewsByKey
                // As with group sort, the label is read back from the stored value: 1 shows "By
                // name", and anything else shows "Playlist order".
                val sortLabel = if (activity.appearanceSettings.preferences.getInt("channels_sort", 0) == 1) "By name" else "Playlist order"
                val sortView = views.get("appearance:channel_sort")
                val sortValue = if (sortView == null) null else sortView.getTag(R.fraction.row_value_tag) as? TextView
                sortValue?.setText(sortLabel)
                return Unit
            }
            15 -> {
                val `value` = p1 as Boolean
                activity.putBooleanPref(activity.appearanceSettings.preferences, "favourites_first", `value`)
                return Unit
            }
            16 -> {
                val `value` = p1 as Boolean
                activity.putBooleanPref(activity.appearanceSettings.preferences, "autoplay_channels", `value`)
                return Unit
            }
            17 -> {
                val `value` = p1 as Boolean
                activity.putBooleanPref(activity.appearanceSettings.preferences, "show_channel_numbers", `value`)
                return Unit
            }
            18 -> {
                val `value` = p1 as Boolean
                // Unlike the plain flag cases, this one writes the preference directly, notifies
                // the activity and rebuilds the appearance page on the channel names row.
                activity.appearanceSettings.preferences.edit().putBoolean("show_channel_names", `value`).apply()
                activity.onSettingsChanged()
                activity.showAppearanceSettings("appearance:channel_names")
                return Unit
            }
            19 -> {
                val `value` = p1 as Boolean
                activity.putBooleanPref(activity.appearanceSettings.preferences, "show_catchup_icon", `value`)
                return Unit
            }
            20 -> {
                val `value` = p1 as Boolean
                activity.putBooleanPref(activity.appearanceSettings.preferences, "highlight_current_channel", `value`)
                return Unit
            }
            21 -> {
                val `value` = p1 as Boolean
                activity.putBooleanPref(activity.appearanceSettings.preferences, "animated_channels_scrolling", `value`)
                return Unit
            }
            22 -> {
                val `value` = p1 as Boolean
                activity.putBooleanPref(activity.appearanceSettings.preferences, "show_recent_in_player", `value`)
                return Unit
            }
            23 -> {
                val `value` = p1 as Boolean
                activity.putBooleanPref(activity.appearanceSettings.preferences, "always_show_clock_in_player", `value`)
                return Unit
            }
            24 -> {
                val `value` = p1 as Boolean
                // This flag goes to the playback settings store rather than the appearance one.
                activity.putBooleanPref(activity.playbackSettings.prefs, "show_black_on_switch", `value`)
                return Unit
            }
            25 -> {
                val `value` = p1 as Boolean
                activity.putBooleanPref(activity.appearanceSettings.preferences, "show_channel_zap_popup", `value`)
                return Unit
            }
            26 -> {
                val `value` = p1 as Boolean
                activity.putBooleanPref(activity.appearanceSettings.preferences, "default_overlay_transport_controls", `value`)
                return Unit
            }
            27 -> {
                val uriString = p1 as String
                // The tree URI string is stored in local_logos; listeners are then notified, a
                // toast confirms, and the page is rebuilt on the logos folder row.
                activity.getSharedPreferences("local_logos", Context.MODE_PRIVATE).edit().putString("logo_folder_tree_uri", uriString).apply()
                activity.onSettingsChanged()
                Toast.makeText(activity, "Logo folder set", Toast.LENGTH_SHORT).show()
                activity.showAppearanceSettings("appearance:logos_folder")
                return Unit
            }
            28 -> {
                val `value` = p1 as Boolean
                // Inexact matching shares the local_logos store with the folder URI and notifies
                // listeners, but does not rebuild the page.
                activity.getSharedPreferences("local_logos", Context.MODE_PRIVATE).edit().putBoolean("logo_inexact_matching", `value`).apply()
                activity.onSettingsChanged()
                return Unit
            }
            else -> {
                // This branch handles case 29 and any other index not listed above.
                val `value` = p1 as Boolean
                activity.putBooleanPref(activity.appearanceSettings.preferences, "disable_guide_logos", `value`)
                return Unit
            }
        }
    }
}
