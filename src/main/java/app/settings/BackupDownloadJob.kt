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
            "Downloading ${backupInfo.fileName}...",
            Toast.LENGTH_SHORT
        ).show()

        // Failures come back as a Result rather than an exception. Their dialog button returns the
        // user to the restore picker.
        val downloaded = repository.listDriveFiles(backupInfo.fileId)
        val error = downloaded.exceptionOrNull()
        if (error != null) {
            activity.showMessage(
                "Download Failed",
                error.message ?: "Could not download backup.",
                { _, _ -> activity.showDriveRestoreDialog() }
            )
            return
        }
        // This cannot throw, because a failed result has already returned.
        val json = downloaded.getOrThrow()

        // The backup is validated before restoring, and an invalid file also leads back to the
        // picker.
        val result = activity.backupManager.parseBackupSafely(json)
        if (!result.valid) {
            activity.showMessage(
                "Invalid Backup",
                result.error ?: "Corrupted backup file.",
                { _, _ -> activity.showDriveRestoreDialog() }
            )
            return
        }

        activity.restoreBackup(json, result, null)
    }

}
