/*
 * Builds a backup JSON and writes it as UTF-8 into the backup directory under a default filename,
 * returning that file or null if anything fails.
 */
package tv.mitalin.iptv.data

import java.io.File

suspend fun BackupManager.exportToLocalBackupFolderBlock(
    options: BackupManager.BackupExportOptions?,
    scope: BackupScope,
    selectedProfiles: Set<String>,
    passphrase: String?
): File? {
    return runCatching {
        // Given options override the separate parameters: the passphrase is passed only when
        // includeSecrets is set, and contents are left out.
        val backup = if (options != null) {
            createBackupJson(
                scope = options.scope,
                selectedProfileIds = options.selectedProfiles,
                passphrase = if (options.includeSecrets) options.passphrase else null,
                includeContents = false
            )
        } else {
            createBackupJson(scope, selectedProfiles, passphrase)
        }
        val file = File(backupDirectory, BackupManager.defaultBackupFilename())
        file.writeText(backup, Charsets.UTF_8)
        file
    }.getOrNull()
}
