/*
 * Dispatches one settings action by kind. Most kinds navigate the settings hub to a page or a
 * focused row. Others launch file pickers, run local or Drive backup work in the activity's
 * lifecycle scope, share a diagnostic report, or copy it to the clipboard. Kinds with the same
 * target act identically. Any unmatched kind, 29 or above or negative, copies the report.
 */
package app.settings

import android.content.ClipData
import android.content.ClipboardManager
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import app.ui.DialogHelper
import kotlinx.coroutines.launch
import tv.mitalin.iptv.data.BackupManager
import tv.mitalin.iptv.data.ChannelHelper
import tv.mitalin.iptv.data.DriveBackupStore
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

class SettingsActionHandler(
    private val activity: SettingsHubActivity,
    private val kind: Int
) :
    () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> activity.buildBackupSection("bk:profiles")
            1 -> activity.buildBackupSection("bk:secrets")
            2 -> activity.buildBackupSection("bk:secrets")
            3 -> {
                try {
                    // The default backup filename is the launch input; if the launch throws, only
                    // a short toast is shown.
                    activity.exportBackupLauncher.launch(BackupManager.defaultBackupFilename())
                } catch (e: Exception) {
                    Toast.makeText(
                        activity,
                        "System file picker unavailable; using app backup folder instead.",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }

            4 -> activity.buildBackupSection("bk:export_local")
            5 -> {
                activity.lifecycleScope.launch {
                    // The local save runs in lifecycleScope, so it is cancelled if the activity is
                    // destroyed.
                    saveLocalBackupTask(activity)
                }
            }

            6 -> activity.buildBackupSection("bk:export_drive")
            7 -> activity.buildBackupSection("bk:export_drive")
            8 -> {
                val drive = DriveBackupStore(activity)
                // Without a connected account the Drive page opens instead of uploading; this path
                // passes true, while kind 22 passes false.
                if (!drive.getAccountState().connected) {
                    activity.showGoogleDrivePage(null, true)
                } else {
                    activity.lifecycleScope.launch(block = DriveUploadCoroutine(activity, drive))
                }
            }

            9 -> activity.showRestoreBackup(null)
            10 -> activity.showGeneralPage("general:import")
            11 -> activity.showGeneralPage("general:import")
            12 -> {
                try {
                    // JSON is offered first and any type as a fallback; a launch failure shows a
                    // long toast.
                    activity.activityResultLauncher.launch(arrayOf("application/json", "*/*"))
                } catch (e: Exception) {
                    Toast.makeText(
                        activity,
                        "No system file picker installed.",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }

            13 -> {
                // The in-app picker is limited to json files and receives kind 12's handler, which
                // launches the system picker when called.
                DialogHelper.showFilePicker(
                    activity,
                    "Select Streamora Backup (.json)",
                    setOf("json"),
                    SettingsActionHandler(activity, 12),
                    SettingsSwitchAction(activity, 0)
                )
            }

            14 -> activity.showRestoreBackup("rst:local")
            15 -> activity.showRestoreBackup("rst:local")
            16 -> activity.showRestoreBackup("rst:local")
            17 -> activity.showRestoreBackup("rst:drive")
            18 -> activity.showRestoreBackup("rst:drive")
            19 -> activity.showRestoreBackup("rst:drive")
            20 -> activity.showRestoreBackup("rst:drive")
            21 -> activity.showRestoreBackup("rst:drive")
            22 -> {
                val drive = DriveBackupStore(activity)
                if (!drive.getAccountState().connected) {
                    activity.showGoogleDrivePage(null, false)
                } else {
                    activity.lifecycleScope.launch(block = DriveBackupListing(activity, drive))
                }
            }

            23 -> activity.goBack()
            24 -> activity.showMainSettings("custom_groups")
            25 -> activity.showMainSettings("custom_groups")
            26 -> activity.showAppearanceSettings("appearance:design_style")
            27 -> activity.showAbout("about:diag_view")
            28 -> ChannelHelper.shareDiagnosticReport(activity)
            else -> {
                val raw =
                    ChannelHelper.buildDiagnosticReport(activity, 300000)
                var copied = false
                try {
                    // If the service is not a ClipboardManager, nothing is copied and a failure
                    // toast appears.
                    val manager = activity.getSystemService("clipboard") as? ClipboardManager
                    manager?.setPrimaryClip(
                        ClipData.newPlainText(
                            "Streamora Diagnostic Logs",
                            raw.take(300000)
                        )
                    )
                    // copied is true only when a ClipboardManager was found and setPrimaryClip
                    // returned without throwing.
                    copied = manager != null
                } catch (t: Throwable) {
                    // Clipboard failures are reported with a failure toast.
                }
                Toast.makeText(
                    activity,
                    if (copied) "Diagnostic report copied to clipboard." else "Could not copy diagnostic report.",
                    Toast.LENGTH_SHORT
                )
                    .show()
            }
        }
    }
}
