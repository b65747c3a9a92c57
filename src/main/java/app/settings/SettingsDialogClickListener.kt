/*
 * Handles a dialog button click according to action and ignores which button index was pressed.
 * Actions 0 to 2 cast the activity to SettingsHubActivity, so they require one. Any other action
 * uses only the base Activity to open the system screen for exact-alarm scheduling permission.
 */
package app.settings

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.ChannelHelper
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

class SettingsDialogClickListener(
    private val activity: Activity,
    private val action: Int
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        when (action) {
            0 -> (activity as SettingsHubActivity).openOverlayPermission()
            1 -> {
                val hub = activity as SettingsHubActivity
                ChannelHelper.clearDiagnosticLogs(hub)
                Toast.makeText(hub, "Local diagnostic logs deleted.", Toast.LENGTH_SHORT).show()
                // After clearing, the About screen reopens at its diagnostics toggle, the same
                // place action 2 returns to without clearing anything.
                hub.showAbout("about:diag_toggle")
            }
            2 -> (activity as SettingsHubActivity).showAbout("about:diag_toggle")
            else -> {
                val intent = Intent(
                    Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                    Uri.parse("package:${activity.packageName}")
                )
                // If startActivity throws, for example when no activity handles the request, the
                // failure is caught and a long toast is shown instead.
                runCatching { activity.startActivity(intent) }
                    .onFailure { Toast.makeText(activity, R.string.guide_alarm_permission_needed, Toast.LENGTH_LONG).show() }
            }
        }
    }
}
