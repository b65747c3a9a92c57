/*
 * Reports progress and outcome of a backup-file import through toasts. When the result reports
 * success, it notifies the activity of changed settings and, if the playlists page is open,
 * reopens that page with an import key. Toasts are only shown while the activity is neither
 * finishing nor destroyed, since this suspend function may resume after the screen has closed.
 */
package app.settings

import android.content.Context
import android.net.Uri
import tv.mitalin.iptv.data.ImportResult
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

suspend fun importBackupFileTask(activity: SettingsHubActivity, context: Context, uri: Uri) {
        if (!activity.isFinishing && !activity.isDestroyed) {
            android.widget.Toast.makeText(activity, "Reading backup file...", android.widget.Toast.LENGTH_SHORT).show()
        }

        // The reader of other apps' backup files stands in no file (see excluded.txt), so the import refuses.
        val result = ImportResult("This backup file can't be imported.")
        if (result.success) {
            // This runs even if the activity is finishing, unlike the toasts guarded below.
            activity.onSettingsChanged()
        }

        if (!activity.isFinishing && !activity.isDestroyed) {
            android.widget.Toast.makeText(activity, result.message, android.widget.Toast.LENGTH_LONG).show()
            // Only the playlists page is refreshed. On other pages the toast is the only feedback.
            if (result.success && activity.currentPage == SettingsTab.PLAYLISTS) {
                activity.showPlaylists("playlist:import_tivimate")
            }
        }
    }
