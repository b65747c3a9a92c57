/*
 * Zero-argument callback that performs one settings-hub action on the given activity, chosen by
 * index when invoked. Most cases open a page, picker or dialog. Others first change stored data,
 * such as the recording list, the remote prefs or the remote enable flag, and then redraw. Some
 * cases hand another SettingsHubAction4 over as a follow-up: case 10 passes case 8 and case 19
 * passes case 18, so these indices must stay stable.
 */
package app.settings

import app.kotlin.AppHelpers
import app.remote.PairingController
import app.dispatch.RemoteControlController
import kotlinx.coroutines.withContext
import app.ui.AlertDialogBuilder
import app.ui.DialogHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tv.mitalin.iptv.IptvApplication
import tv.mitalin.iptv.data.EntitlementManager
import tv.mitalin.iptv.data.RecordingStore
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

class SettingsHubAction4(
    val activity: SettingsHubActivity,
    val index: Int,
) : () -> Unit {
    override fun invoke() {
        when (index) {
            0 -> {
                activity.customGroupEditing = true
                activity.showCustomGroups(null)
            }
            1 -> {
                activity.showMainSettings("playlists")
            }
            2 -> {
                activity.showMainSettings("playlists")
            }
            3 -> {
                val plCount = activity.playlists.size
                val ent = activity.lazyTheme.value.loadEntitlement()
                // Adding a second playlist requires the multi-playlist feature
                if (plCount >= 1) {
                    if (!ent.hasFeature("multi_playlist")) {
                        DialogHelper.showPremiumUpsell(
                            activity,
                            "Multiple Playlists",
                            SettingsHubAction3(activity, 8)
                        )
                        return
                    }
                }
                activity.lazyHelper.value.showDisclaimer()
            }
            4 -> {
                SettingsHubActivity.showImportDialog(activity)
            }
            5 -> {
                val appCtx = activity.applicationContext
                // Launched on a scope held by the application, with the application context, so
                // the update job is not bound to this activity's lifecycle.
                IptvApplication.appScope.launch(
                    Dispatchers.Main,
                    block = UpdateAllPlaylistsJob(activity, appCtx)
                )
            }
            6 -> {
                val sortLabels = listOf(
                    "Added order",
                    "Name A-Z",
                    "Name Z-A",
                    "Manual order"
                )
                val sortValues = listOf(
                    0,
                    1,
                    2,
                    3
                )
                val curSort = activity.playlistSettings.prefs.getInt(
                    "playlist_sort_mode",
                    0
                )
                // indexOf returns -1 for a stored mode outside 0..3, such as 7, which falls back
                // to preselecting Added order; the callback gets sortValues to map the chosen row
                // back to a value.
                val sortIdx = sortValues.indexOf(curSort)
                activity.showChoiceDialog("Playlist sorting", sortLabels, if (sortIdx >= 0) sortIdx else 0, null, null, null, SettingsHubCallback(activity, sortValues, 17))
            }
            7 -> {
                activity.showPlaylistReorder()
            }
            8 -> {
                activity.onSettingsChanged()
                activity.showProfiles("profiles:active")
            }
            9 -> {
                activity.showParentalSettings("parental:set_pin")
            }
            10 -> {
                // Cases 10 and 11 behave alike; case 8 is passed as the follow-up, which marks
                // settings changed and reopens the profiles page on the active row.
                AppHelpers.showProfileSwitcher(activity, "settings", SettingsHubHandler(activity, 0), SettingsHubAction4(activity, 8))
            }
            11 -> {
                AppHelpers.showProfileSwitcher(activity, "settings", SettingsHubHandler(activity, 0), SettingsHubAction4(activity, 8))
            }
            12 -> {
                SettingsHubActivity.showAddProfileDialog(activity)
            }
            13 -> {
                SettingsHubActivity.showRenameProfilePicker(activity)
            }
            14 -> {
                SettingsHubActivity.showRemoveProfilePicker(activity)
            }
            15 -> {
                activity.showOtherSettings("other:recordings")
            }
            16 -> {
                // Only the recording_list key is dropped; the recordings page is then rebuilt from
                // the emptied store.
                RecordingStore(activity).prefs.edit().remove("recording_list").apply()
                SettingsHubActivity.showRecordings(activity)
            }
            17 -> {
                SettingsHubActivity.showRecordings(activity)
            }
            18 -> {
                // This case is the pairing follow-up and runs after background work, so the
                // activity may already be finishing or destroyed by then; in that case nothing is
                // shown.
                if (!activity.isFinishing && !activity.isDestroyed) {
                    activity.showRemoteSettings("remote:phone_pair")
                }
            }
            19 -> {
                // The follow-up is built before the entitlement check but used only on the premium
                // path.
                val onPaired = SettingsHubAction4(activity, 18)
                // The phone remote is only available with the premium entitlement
                if (!EntitlementManager(activity).isPremium()) {
                    DialogHelper.showPremiumUpsell(activity, "TV Remote Control")
                } else {
                    val appCtx = activity.applicationContext
                    // The preference write and server start run in PairingController's own scope;
                    // only the follow-up switches to the main dispatcher, since it touches the UI.
                    PairingController.scope.launch {
                        // The phone remote is switched on and its server started, then the
                        // pairing page opens.
                        RemoteControlController(appCtx).preferences.edit().putBoolean("enabled", true).apply()
                        PairingController.started = true
                        PairingController.startServer(appCtx)
                        withContext(Dispatchers.Main) { onPaired() }
                    }
                }
            }
            20 -> {
                SettingsHubActivity.showRemoteKeyCapture(activity, SettingsHubHandler(activity, 1))
            }
            21 -> {
                val wrap = AlertDialogBuilder(activity)
                wrap.title = "Restore to defaults?"
                wrap.message = "You will lose your remote control customisations."
                wrap.setPositiveButton("Restore") { _, _ ->
                    // Every button mapping and custom button is stored in the remote prefs, so
                    // clearing them restores the defaults.
                    activity.remoteKeyMapper.prefs.edit().clear().apply()
                    // Settings are marked changed before the remote page is rebuilt on the reset
                    // row.
                    activity.onSettingsChanged()
                    activity.showRemoteSettings("remote:reset_defaults")
                }
                wrap.setNegativeButton("Cancel")
                wrap.show()
            }
            22 -> {
                activity.showRemoteKeyMapping(null, true)
            }
            23 -> {
                activity.showRemoteKeyMapping(null, false)
            }
            24 -> {
                val tfLabels = listOf(
                    "Media keys",
                    "D-pad left/right"
                )
                // The stored mode is used directly as the row index: 0 preselects Media keys and 1
                // preselects D-pad left/right.
                val tfCur = activity.remoteKeyMapper.getRewindFfMode()
                activity.showChoiceDialog("Rewind / fast-forward buttons", tfLabels, tfCur, null, null, null, SettingsHubHandler(activity, 6))
            }
            25 -> {
                // Cases 25 and 26 repeat cases 14 and 13, and case 28 and every index above it
                // repeat case 9.
                SettingsHubActivity.showRemoveProfilePicker(activity)
            }
            26 -> {
                SettingsHubActivity.showRenameProfilePicker(activity)
            }
            27 -> {
                activity.showProfiles("profiles:rename")
            }
            28 -> {
                activity.showParentalSettings("parental:set_pin")
            }
            else -> {
                activity.showParentalSettings("parental:set_pin")
            }
        }
    }
}
