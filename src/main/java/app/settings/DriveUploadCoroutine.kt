/*
 * Builds a backup from the settings screen's current export options and uploads it to Google Drive
 * under a default filename, then reports the outcome in a message. It runs as a suspend function
 * that takes a CoroutineScope, which it never uses.
 */
package app.settings

import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import tv.mitalin.iptv.data.BackupManager
import tv.mitalin.iptv.data.DriveBackupStore
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

class DriveUploadCoroutine(
    private val activity: SettingsHubActivity,
    private val driveStore: DriveBackupStore) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        Toast.makeText(activity, "Uploading backup directly to Google Drive...", Toast.LENGTH_SHORT).show()
        // A passphrase is passed only when the export options include secrets; otherwise null is
        // passed, whatever passphrase is stored.
        val json = activity.backupManager.createBackupJson(
            scope = activity.exportOptions.scope,
            selectedProfileIds = activity.exportOptions.selectedProfiles,
            passphrase = if (activity.exportOptions.includeSecrets) activity.exportOptions.passphrase else null,
            false
        )
        val filename = BackupManager.defaultBackupFilename()
        val result = driveStore.uploadBackup(json, filename)
        // Both outcomes pass the same follow-up, which rebuilds the backup section keyed
        // bk:export_drive. The size shown is sizeBytes divided by 1024. A failure with no message
        // falls back to a fixed text.
        result.fold(
            onSuccess = { file ->
                activity.showMessage(
                    "Uploaded to Google Drive",
                    "File: ${file.name}\nSize: ${file.sizeBytes / 1024} KB\nUploaded directly from this device to your Google Drive.",
                    { activity.buildBackupSection("bk:export_drive") }
                )
            },
            onFailure = { error ->
                activity.showMessage(
                    "Google Drive Upload Failed",
                    error.message ?: "Could not upload backup.",
                    { activity.buildBackupSection("bk:export_drive") }
                )
            }
        )
    }
}
