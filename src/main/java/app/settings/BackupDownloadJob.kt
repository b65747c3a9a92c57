/*
 * Downloads one backup's JSON through the store, validates it with the activity's backup manager,
 * and opens the restore preview only when both steps succeed. A failed download or an invalid
 * parse shows a message and ends the job.
 */
package app.settings

import android.widget.Toast
import tv.mitalin.iptv.data.DriveBackupFile
import tv.mitalin.iptv.data.DriveBackupStore
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

class BackupDownloadJob(
    private val activity: SettingsHubActivity,
    private val backupInfo: DriveBackupFile,
    private val repository: DriveBackupStore
) {
    suspend fun run() {
        Toast.makeText(
            activity,
            "Downloading ${backupInfo.name}...",
            Toast.LENGTH_SHORT
        ).show()

        val downloaded = repository.downloadBackup(backupInfo.id)
        // Any download failure returns here, so getOrThrow below only runs on a successful result.
        val error = downloaded.exceptionOrNull()
        if (error != null) {
            activity.showMessage(
                "Download Failed",
                error.message ?: "Could not download backup.",
                SettingsActionHandler(activity, 22)
            )
            return
        }
        val json = downloaded.getOrThrow()

        // Parsing before the preview keeps a corrupted file from reaching the restore screen.
        val result = activity.backupManager.parseBackupSafely(json)
        if (!result.valid) {
            activity.showMessage(
                "Invalid Backup",
                result.error ?: "Corrupted backup file.",
                SettingsActionHandler(activity, 22)
            )
            return
        }

        activity.showRestorePreview(json, result, null)
    }

}
