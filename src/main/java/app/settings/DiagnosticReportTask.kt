/*
 * Writes a report to the given Uri through ExportBackupTask on the IO dispatcher, then shows a
 * long toast saying whether the save succeeded.
 */
package app.settings

import android.net.Uri
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

internal class DiagnosticReportTask(
    private val uri: Uri,
    private val activity: SettingsHubActivity
) {
    suspend fun run() {
        val saved = withContext(Dispatchers.IO) {
            ExportBackupTask(uri, activity).run()
        }
        Toast.makeText(
            activity,
            if (saved) "Diagnostic report saved." else "Could not save diagnostic report.",
            Toast.LENGTH_LONG
        ).show()
    }
}
