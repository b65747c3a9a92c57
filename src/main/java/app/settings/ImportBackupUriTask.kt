/*
 * Loads a backup chosen by URI and checks it before anything is restored. The text is read off the
 * main thread. Unreadable or blank input gives a toast, an invalid backup gives a message dialog,
 * and only a valid one reaches the restore preview, together with the raw JSON.
 */
package app.settings

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

suspend fun importBackupUriTask(activity: SettingsHubActivity, uri: Uri) {
    val json = withContext(Dispatchers.IO) {
        try {
            // A null stream, or any exception while opening or reading, yields null. The blank
            // check below handles that.
            activity.contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() }
        } catch (_: Exception) { null }
    }
    if (json.isNullOrBlank()) {
        android.widget.Toast.makeText(activity, "Could not read backup file", android.widget.Toast.LENGTH_LONG).show()
        return
    }
    val summary = activity.backupManager.parseBackupSafely(json)
    if (!summary.valid) {
        // The parser's own error text is preferred, with a fixed sentence used when it gives none.
        activity.showMessage(
            "Invalid Backup File",
            summary.error ?: "The selected file is not a valid Lumora backup.",
            {}
        )
        return
    }
    activity.showRestorePreview(json, summary, null)
}
