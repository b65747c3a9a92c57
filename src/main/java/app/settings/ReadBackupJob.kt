/*
 * Opens the Uri and parses it with BackupJsonReader, giving null if the stream can't be opened or
 * anything throws.
 */
package app.settings

import android.net.Uri
import java.io.File
import java.io.FileInputStream
import kotlinx.coroutines.CoroutineScope
import tv.mitalin.iptv.data.BackupJsonReader
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

private suspend fun readBackupJob(scope: CoroutineScope, uri: Uri, activity: SettingsHubActivity) =
	try {
		val input =
			if (uri.scheme != "file" && !uri.scheme.isNullOrBlank()) {
				activity.getContentResolver().openInputStream(uri)
			} else {
				FileInputStream(File(uri.path ?: uri.toString()))
			}
		if (input == null) {
			null
		} else {
			input.use { inputStream -> BackupJsonReader.readBackupJson(inputStream) }
		}
	} catch (error: Throwable) {
		null
	}
