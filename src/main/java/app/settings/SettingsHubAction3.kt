/*
 * Runs one settings hub action, chosen by caseIndex, so a single class can serve many row and
 * button callbacks. Most branches navigate to a settings page, start an activity, launch a
 * coroutine on the activity's lifecycleScope or show a toast, and then return Unit. Cases 0, 5,
 * 10, 11 and 12 instead return the result of a call to the caller. Any other index, including
 * negatives, falls to the else branch, which does the same as cases 26 and 28.
 */
package app.settings

import android.app.UiModeManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import kotlin.jvm.internal.Lambda
import kotlinx.coroutines.launch
import app.ui.premiumStatusSuspend
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.ChannelHelper
import tv.mitalin.iptv.data.EntitlementManager
import tv.mitalin.iptv.data.RecordingStore
import tv.mitalin.iptv.data.ReminderPrefs
import tv.mitalin.iptv.data.RemoteKeyMapper
import tv.mitalin.iptv.ui.login.LoginActivity
import tv.mitalin.iptv.ui.settings.SettingsHubActivity
import tv.mitalin.iptv.ui.settings.ThirdPartyNoticesActivity

/**
 * Because it extends Lambda with arity 0 and implements () -> Any?, an instance can be passed
 * wherever a no-argument function is expected.
 */
class SettingsHubAction3(
    private val activity: SettingsHubActivity,
    private val caseIndex: Int
) : Lambda<Any?>(0), () -> Any? {
    override fun invoke(): Any? {
        when (caseIndex) {
            // Returns the result of PlaylistSetupDialog, given the file picker launcher and a
            // bound reference to commitPlaylist.
            0 -> {
                return PlaylistSetupDialog(
                    activity,
                    activity,
                    activity.filePickerLauncher,
                    activity::commitPlaylist
                )
            }

            // Cases 1 and 4 are identical: both reopen the main settings at the current section.
            1 -> {
                activity.showMainSettings(activity.currentSection);
                return Unit
            }

            2 -> {
                // Cases 2 and 3 both launch GeneralListLoader in lifecycleScope. The work is
                // cancelled with the activity's lifecycle, and invoke returns before it finishes.
                activity.lifecycleScope.launch {
                    GeneralListLoader(activity)
                };
                return Unit
            }

            3 -> {
                activity.lifecycleScope.launch {
                    GeneralListLoader(activity)
                };
                return Unit
            }

            4 -> {
                activity.showMainSettings(activity.currentSection)
                return Unit
            }

            // Like cases 10, 11 and 12, this returns a value built from the activity instead of
            // Unit.
            5 -> {
                return EntitlementManager(activity)
            }

            6 -> {
                activity.showRestoreBackup(null)
                return Unit
            }

            7 -> {
                // launch can throw when the device has nothing to handle the request, and any
                // exception becomes a long toast instead of a crash. The single wildcard MIME type
                // allows any file.
                try {
                    activity.openBackupLauncher.launch(arrayOf("*/*"))
                } catch (ignored: Exception) {
                    Toast.makeText(
                        activity,
                        "System file picker is not available on this device.",
                        Toast.LENGTH_LONG
                    ).show()
                }
                return Unit
            }

            8 -> {
                activity.showPlaylists("playlist:add")
                return Unit
            }

            9 -> {
                // The text is refreshed only while the view exists and is attached to a window;
                // otherwise nothing changes.
                val status = activity.epgStatusView;
                if (status != null && status.isAttachedToWindow) {
                    status.text = activity.getEpgStatusSummary()
                }
                return Unit
            }

            10 -> {
                return RecordingStore(activity)
            }

            11 -> {
                return ReminderPrefs(activity)
            }

            12 -> {
                return RemoteKeyMapper(activity)
            }

            // ActivityNotFoundException means no installed app handles the view intent, so a toast
            // asks the user to open the address in a browser.
            13 -> {
                try {
                    activity.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://acme.example/legal/privacy")
                        )
                    )
                } catch (ignored: ActivityNotFoundException) {
                    Toast.makeText(
                        activity,
                        "Open https://acme.example/legal/privacy in a browser to read the privacy policy.",
                        Toast.LENGTH_LONG
                    ).show()
                }
                return Unit
            }

            14 -> {
                activity.showAppUpdate(null, null, null)
                return Unit
            }

            // Builds a page of plain text rows. showPage switches the tab first, the rows go into
            // a fresh layout, and reselectCurrentPage runs only after every row has been added.
            15 -> {
                activity.showPage(SettingsTab.ARCHITECTURE, "Architecture")
                val layout = activity.createPageLayout()
                activity.addSectionHeader(layout, "Architecture")
                activity.addTextRow(layout, "Playback",
                    "Media3 ExoPlayer + Custom FFmpeg 6.1.3 + Native libass"
                );
                activity.addTextRow(layout, "Catalogue",
                    "Xtream Codes, M3U/M3U8, Stalker/MAC, Stremio Add-ons & Plex/Jellyfin/Emby"
                );
                activity.addTextRow(layout, "EPG & Storage",
                    "Local Room SQLite guide cache + segmented catalogue slices"
                );
                // page is the same layout object under a second name.
                val page = layout
                activity.addSectionHeader(page, "Device")
                activity.addTextRow(page,
                    "Platform scope",
                    "Android TV, Google TV, Fire TV, Android phone & tablet"
                );
                activity.addTextRow(page, "Settings overlay", "Right-side panel")
                activity.reselectCurrentPage()
                return Unit
            }

            16 -> {
                activity.startActivity(Intent(activity, ThirdPartyNoticesActivity::class.java))
                return Unit
            }

            17 -> {
                // With no recorded logs, only a short toast appears, and the log viewer is not
                // opened.
                if (!ChannelHelper.hasDiagnosticLogs(activity)) {
                    Toast.makeText(
                        activity,
                        "No diagnostic error logs have been recorded yet.",
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    ChannelHelper.showDiagnosticLogs(activity)
                }
                return Unit
            }

            18 -> {
                // pendingCallback is set before the page is built. It uses handler case 0x1b (27),
                // while the send and copy rows use 0x1c and 0x1d (28 and 29).
                activity.pendingCallback = SettingsActionHandler(activity, 0x1b)
                activity.showPage(SettingsTab.MESSAGE, "Diagnostic Error Logs")
                val container = activity.createPageLayout()
                val hasLogs = ChannelHelper.hasDiagnosticLogs(activity)
                activity.addTextRow(container,
                    "All diagnostic logs stay strictly on this device unless you choose to send them to support@acme.example.",
                    null
                )
                activity.addSettingRow(container, "diag:send",
                    "Send to support (support@acme.example)",
                    "Send diagnostic report directly to Acme Support (no email app required)",
                    action = SettingsActionHandler(activity, 0x1c)
                )
                activity.addSettingRow(
                    container,
                    "diag:copy",
                    "Copy report to clipboard",
                    "Copy full diagnostic log text so you can paste it into an email or message",
                    action = SettingsActionHandler(activity, 0x1d)
                )
                // The clear row is added only when logs exist. Its action is SettingsHubActions
                // case 0, not a SettingsActionHandler.
                if (hasLogs) {
                    activity.addSettingRow(
                        container,
                        "diag:clear",
                        "Clear local error logs",
                        "Delete saved diagnostic logs from this device",
                        action = SettingsHubActions(activity, 0)
                    )
                }
                activity.addSectionHeader(container, "Saved Log Output")
                activity.addTextRow(container,
                    "Showing the newest part only. Send to support includes the full recent history.",
                    null
                )
                // The returned text view is kept so that the TV branch below can make it
                // focusable.
                val scroller = activity.addTextRow(container,
                    ChannelHelper.readDiagnosticLog(activity, 48000),
                    null
                )
                val ui = activity.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
                // Any one of three checks counts as TV: the UI mode is television, or the package
                // manager reports the leanback or television feature.
                val isTv = (ui != null && ui.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) ||
                        activity.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
                        activity.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION);
                if (isTv) {
                    // On TV the log output must be focusable so it can be scrolled with the remote
                    scroller.isFocusable = true
                    scroller.setBackgroundResource(R.drawable.bg_field)
                    // It is added to focusableRows and stored as diagnosticLogView only on TV, so
                    // on other devices the log view stays unfocusable.
                    activity.focusableRows.add(scroller)
                    activity.diagnosticLogView = scroller
                }
                // Initial focus goes to the send row whether or not the clear row was added.
                activity.focusRow("diag:send")
                return Unit
            }

            19 -> {
                // After clearing, a short toast confirms it and the about page reopens with the
                // diag_view key.
                ChannelHelper.clearDiagnosticLogs(activity)
                Toast.makeText(
                    activity,
                    "Local diagnostic logs cleared.",
                    Toast.LENGTH_SHORT
                ).show()
                activity.showAbout("about:diag_view")
                return Unit
            }

            20 -> {
                activity.showMainSettings("account")
                return Unit
            }

            21 -> {
                // The force_account_login extra is set to true on the LoginActivity intent.
                activity.startActivity(
                    Intent(
                        activity,
                        LoginActivity::class.java
                    ).putExtra("force_account_login", true)
                )
                return Unit
            }

            22 -> {
                activity.showAccountSettings(null)
                return Unit
            }

            23 -> {
                activity.lifecycleScope.launch {
                    Toast.makeText(activity, "Checking licence status...", Toast.LENGTH_SHORT)
                        .show()
                    // The account service is asked again; a failed request counts as not premium.
                    val success = runCatching { premiumStatusSuspend(activity) as Boolean }.getOrDefault(false)
                    // The Boolean cast is inside runCatching, so a non-Boolean result also counts
                    // as false. Only true shows the unlocked toast and reopens the account
                    // settings page.
                    if (success) {
                        Toast.makeText(activity, "Premium unlocked!", Toast.LENGTH_SHORT).show()
                        val hub = activity;
                        hub.showAccountSettings(null);
                    } else {
                        Toast.makeText(activity, "Still on Free Mode", Toast.LENGTH_SHORT).show()
                    }
                }
                return Unit
            }

            24 -> {
                // Cases 24 and 25 call helpers on SettingsHubActivity with this activity instead
                // of instance methods.
                SettingsHubActivity.addEpgLibrary(activity)
                return Unit
            }

            25 -> {
                SettingsHubActivity.addExternalLogo(activity)
                return Unit
            }

            26 -> {
                // Cases 26 and 28 and the else branch all open the add-profile dialog, so any
                // index without its own case does the same.
                SettingsHubActivity.showAddProfileDialog(activity)
                return Unit
            }

            27 -> {
                activity.showProfiles("profiles:add")
                return Unit
            }

            28 -> {
                SettingsHubActivity.showAddProfileDialog(activity)
                return Unit
            }

            else -> {
                SettingsHubActivity.showAddProfileDialog(activity)
                return Unit
            }
        }
    }
}
