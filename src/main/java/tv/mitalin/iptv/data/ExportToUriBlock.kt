/*
 * Writes a backup JSON without contents to a content URI as UTF-8, returning true on success.
 */
package tv.mitalin.iptv.data

import android.net.Uri
import java.io.OutputStreamWriter

suspend fun BackupManager.exportToUriBlock(
    scope: BackupScope,
    selectedProfiles: Set<String>,
    passphrase: String?,
    uri: Uri
): Boolean {
    return try {
        val backup = createBackupJson(scope, selectedProfiles, passphrase, includeContents = false)
        // If the resolver returns no stream, the function returns false at once; any exception
        // also yields false.
        context.contentResolver.openOutputStream(uri)?.use { output ->
            OutputStreamWriter(output, Charsets.UTF_8).use { it.write(backup) }
        } ?: return false
        true
    } catch (_: Exception) {
        false
    }
}
