/*
 * Reads backup JSON from a content URI and restores it in the given mode; an unopenable stream or
 * any exception yields false.
 */
package tv.mitalin.iptv.data

import android.net.Uri

suspend fun BackupManager.importFromUriBlock(
    uri: Uri,
    mode: RestoreMode,
    passphrase: String?
): Boolean {
    return try {
        val json = context.contentResolver.openInputStream(uri)?.use { input ->
            BackupManager.readBackupJson(input)
        } ?: return false
        restoreFromJson(json, mode, passphrase).success
    } catch (_: Exception) { false }
}
