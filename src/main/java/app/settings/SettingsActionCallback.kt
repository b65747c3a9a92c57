/*
 * Dispatches a settings-screen action chosen by caseIndex, for the single SettingsHubActivity it
 * holds. Most cases navigate to a settings page or start another activity. A few open input or
 * choice dialogs. Those dialogs get SettingsActionCallback or SettingsHubCallback instances as
 * their follow-up actions, which lets pages reopen themselves after a save or cancel. Case 20
 * starts an account sync coroutine and records it in activity.pendingJob.
 */
package app.settings

import android.content.Intent
import android.view.View
import android.widget.TextView
import android.widget.Toast
import app.cast.CastDialogHelper
import app.ui.DialogHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tv.mitalin.iptv.R
import tv.mitalin.iptv.IptvApplication
import tv.mitalin.iptv.data.AccountSessionStore
import tv.mitalin.iptv.ui.organiser.ChannelOrganiserActivity
import tv.mitalin.iptv.ui.server.ServerManagerActivity
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

class SettingsActionCallback(
    private val activity: SettingsHubActivity,
    private val caseIndex: Int,
) : Function0<Any> {

    /**
     * Returns Unit for every case except 4, which returns true.
     */
    override fun invoke(): Any {
        when (caseIndex) {
            0 -> activity.showMainSettings(null)

            1 -> activity.showGeneralPage("general:user_agent")

            // The fourth value is the prefilled text. The save lambda stores the value and then
            // redraws the page. A SettingsActionCallback with case 1 reopens the same page on
            // cancel.
            2 -> SettingsHubActivity.showInputValue(
                activity,
                "Global User-Agent",
                "User-Agent (leave blank for default)",
                activity.playbackSettings.getDefaultUserAgent(),
                "Save",
                { value: String ->
                    activity.playbackSettings.setDefaultUserAgent(value)
                    activity.onSettingsChanged()
                    activity.showGeneralPage("general:user_agent")
                },
                SettingsActionCallback(activity, 1),
                64,
            )

            3 -> {
                val udpProxy = if (activity.playbackSettings.getUdpProxyHost().isBlank()) {
                    ""
                } else {
                    val host = activity.playbackSettings.getUdpProxyHost()
                    "$host:${activity.playbackSettings.prefs.getInt("udp_proxy_port", 4022).coerceIn(1, 65535)}"
                }
                SettingsHubActivity.showInputValue(
                    activity,
                    "UDP proxy",
                    "Host or host:port (blank to disable)",
                    udpProxy,
                    "Save",
                    { value: String ->
                        // "host:port" keeps the port; a bare host keeps the stored port. A blank
                        // value turns the proxy off.
                        val text = value.trim()
                        // With no colon, substringBefore returns the whole text, so the entire
                        // input becomes the host.
                        val host = text.substringBefore(':')
                        // substringAfter returns "" when there is no colon, so the port is null
                        // and the stored port is left as it is. "proxy:99999" stores 65535, and
                        // "proxy:abc" keeps the old port.
                        val port = text.substringAfter(':', "").toIntOrNull()?.coerceIn(1, 65535)
                        // Host and port are written in one editor, so both changes are committed
                        // by the single apply call.
                        activity.playbackSettings.prefs.edit().apply {
                            putString("udp_proxy_host", host)
                            if (port != null) putInt("udp_proxy_port", port)
                        }.apply()
                        activity.onSettingsChanged()
                        activity.showGeneralPage("general:udp_proxy")
                    },
                    { activity.showGeneralPage("general:udp_proxy") },
                    64,
                )
            }

            4 -> {
                // Delegates to the dispatcher so that registered back callbacks run, and does not
                // finish the activity directly.
                activity.onBackPressedDispatcher.onBackPressed()
                return true
            }

            5 -> activity.showAppearanceSettings("appearance:logo_background")

            6 -> activity.showMainSettings("general")

            7 -> activity.showAppearanceSettings(null)

            8 -> activity.buildPlaybackSection(null)

            9 -> activity.showAddonSettings(null)

            10 -> activity.startActivity(Intent(activity, ServerManagerActivity::class.java))

            11 -> activity.showRemoteSettings(null)

            12 -> activity.showParentalSettings(null)

            13 -> activity.showOtherSettings(null)

            14 -> activity.showAccountSettings(null)

            15 -> activity.showAbout(null)

            // The callback with case 6 reopens the main settings at the "general" section.
            16 -> DialogHelper.showPremiumUpsell(activity, null, SettingsActionCallback(activity, 6), 6)

            17 -> CastDialogHelper.showCastDialog(activity)

            18 -> activity.showGeneralPage(null)

            19 -> activity.showProfiles(null)

            // isRefreshing blocks a second sync while one is running. It is only set on the
            // signed-in path, so the "Not signed in" path can repeat freely.
            20 -> if (!activity.isRefreshing) {
                val account = AccountSessionStore(activity).readSession()
                val rowViews = activity.navViewsByKey
                // The row's status label is stored as a view tag on the row.
                if (account == null) {
                    // A missing row, tag or TextView leaves the label unchanged, because every
                    // step uses a safe call or safe cast.
                    val syncRow = rowViews["sync"] as View?
                    (syncRow?.getTag(R.fraction.row_value_tag) as? TextView)?.text = "Not signed in"
                } else {
                    activity.isRefreshing = true
                    val syncRow = rowViews["sync"] as View?
                    (syncRow?.getTag(R.fraction.row_value_tag) as? TextView)?.text = "Syncing account\u2026"
                    val applicationContext = activity.applicationContext
                    // The job is kept in pendingJob. It runs on the main dispatcher of
                    // IptvApplication.appScope, with the application context captured before
                    // launch.
                    activity.pendingJob = IptvApplication.appScope.launch(Dispatchers.Main) {
                        runAccountSync(activity, applicationContext, account.token)
                    }
                }
            }

            21 -> activity.showPlaylists(null)

            22 -> {
                // The editing flag is cleared before the page is built, so the groups page opens
                // in its non-editing state.
                activity.customGroupEditing = false
                activity.showCustomGroups(null)
            }

            23 -> activity.pickerLauncher.launch(Intent(activity, ChannelOrganiserActivity::class.java))

            24 -> activity.showDefaultEpgPage(null)

            25 -> activity.goBack()

            26 -> activity.showAppearanceSettings(null)

            // Any exception thrown by the launch is caught, and the user gets a toast instead of a
            // crash.
            27 -> try {
                activity.openLogoLauncher.launch(null)
            } catch (e: Exception) {
                Toast.makeText(activity, "System folder picker is not available on this device.", Toast.LENGTH_LONG).show()
            }

            28 -> {
                val options = listOf("At start time", "1 minute before", "2 minutes before", "3 minutes before", "5 minutes before")
                // The minutes list lines up with options by index, so index 3 means "3 minutes
                // before", which is 3.
                val minutes = listOf(0, 1, 2, 3, 5)
                val current = minutes.indexOfFirst {
                    // The stored value, 1 by default, is first coerced into 0..15. A value not in
                    // the list, such as 4, gives -1, and the dialog then preselects index 1.
                    it == activity.recordingStore.prefs.getInt("recording_pre_roll_minutes", 1).coerceIn(0, 15)
                }
                activity.showChoiceDialog("Start recording before programme start",
                    options,
                    if (current >= 0) current else 1,
                    null,
                    null,
                    null,
                    SettingsHubCallback(activity, minutes, 6),
                )
            }

            else -> {
                val options = listOf("At end time", "1 minute after", "5 minutes after", "10 minutes after", "15 minutes after")
                val minutes = listOf(0, 1, 5, 10, 15)
                // The post-roll value is matched as read, and an unmatched value preselects index
                // 2, "5 minutes after".
                val current = minutes.indexOfFirst { it == activity.recordingStore.getPostRollMinutes() }
                activity.showChoiceDialog("Stop recording after programme end",
                    options,
                    if (current >= 0) current else 2,
                    null,
                    null,
                    null,
                    SettingsHubCallback(activity, minutes, 7),
                )
            }
        }
        return Unit
    }
}
