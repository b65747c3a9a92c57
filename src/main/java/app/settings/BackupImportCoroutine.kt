/*
 * Imports a backup file by reading its text on the IO dispatcher, then parsing and validating it.
 * Unreadable, blank or invalid input stops with a toast or a dialog. Only valid text reaches
 * restoreBackup, together with its parsed summary.
 */
package app.settings

import android.widget.Toast
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

suspend fun SettingsHubActivity.BackupImportCoroutine(backupFile: File) {
        val rawBackup = withContext(Dispatchers.IO) {
            // A read that throws becomes null, so it takes the same toast branch as a blank file.
            runCatching { backupFile.readText() }.getOrNull()
        }
        if (rawBackup.isNullOrBlank()) {
            Toast.makeText(this@SettingsHubActivity, "Could not read backup file", Toast.LENGTH_LONG).show()
            return
        }
        val summary = backupManager.parseBackupSafely(rawBackup)
        if (!summary.valid) {
            showMessageDialog(
                "Invalid Backup",
                summary.error ?: "Invalid backup file.",
                AddonSettingsTextCallback(this@SettingsHubActivity, 16)
            )
            return
        }
        restoreBackup(rawBackup, summary, null)
    }
