/*
 * Exports a backup to the chosen URI with the given options, shows a short toast with the boolean
 * result, and rebuilds the backup section only while the message tab is still the current page.
 */
package app.settings

import android.net.Uri
import android.widget.Toast
import tv.mitalin.iptv.data.BackupManager
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

suspend fun backupExportJob(
    activity: SettingsHubActivity,
    uri: Uri,
    options: BackupManager.BackupExportOptions
) {
    val ok = activity.backupManager.exportToUri(uri, options)
    Toast.makeText(
        activity,
        if (ok) "Backup exported successfully" else "Backup export failed",
        Toast.LENGTH_SHORT
    ).show()
    if (activity.currentPage == SettingsTab.MESSAGE) activity.buildBackupSection(null)
}
