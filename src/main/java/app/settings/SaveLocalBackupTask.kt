/*
 * Writes a backup to the local backup folder with the activity's export options, then tries to
 * copy it to Downloads. A failed copy does not fail the save; it only leaves out the note about
 * Downloads in the final dialog.
 */
package app.settings

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

suspend fun saveLocalBackupTask(activity: SettingsHubActivity) {
        val file = activity.backupManager.exportToLocalBackupFolder(activity.exportOptions)
        if (file == null) {
            android.widget.Toast.makeText(activity, "Failed to write local backup", android.widget.Toast.LENGTH_LONG).show()
            return
        }
        // Also copy to Downloads so it is visible to file managers and on a PC.
        val pcUri = withContext(Dispatchers.IO) { copyBackupToDownloadsTask(activity, file) }
        val pcNote = if (pcUri != null) "\n\nAlso copied to Downloads/Lumora/${file.name} (visible to file managers & PC)." else ""
        activity.showMessage(
            "Backup Saved Locally",
            "Saved ${file.name} (${file.length() / 1024} KB) to:\n${file.absolutePath}$pcNote",
            {}
        )
    }
