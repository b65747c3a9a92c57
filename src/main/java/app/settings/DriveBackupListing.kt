/*
 * Lists Google Drive backups and lets the user pick one to download. A toast shows first, then
 * listBackups(20) is awaited and its Result folded. A failure or an empty list shows a message;
 * otherwise a choice dialog opens with one label per entry. Picking an entry launches a
 * BackupDownloadJob in the activity's lifecycle scope, not the scope passed in.
 */
package app.settings

import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineScope
import tv.mitalin.iptv.data.DriveBackupStore
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

class DriveBackupListing(
    private val activity: SettingsHubActivity,
    private val repository: DriveBackupStore
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        Toast.makeText(
            activity,
            "Listing backups from Google Drive...",
            Toast.LENGTH_SHORT
        ).show()

        val listResult = repository.listBackups(20)

        // Each label holds the name, the size in whole KB by integer division (1536 bytes gives 1
        // KB) and the first ten characters of the modified time, or nothing when that is null.
        listResult.fold(
            onSuccess = { entries ->
                if (entries.isEmpty()) {
                    activity.showMessage(
                        "No Google Drive Backups",
                        "No 'brightwave-backup*.json' files were found in your Google Drive.",
                        SettingsActionHandler(activity, 17)
                    )
                    // fold is inline, so this return leaves invoke itself, and the choice dialog
                    // is never built.
                    return
                }

                val labels = entries.map { entry ->
                    val sizeKb = entry.sizeBytes / 1024
                    "${entry.name} ($sizeKb KB • ${entry.modifiedTime.orEmpty().take(10)})"
                }
                activity.showChoiceDialog(
                    "Select Google Drive Backup",
                    labels,
                    0,
                    SettingsActionHandler(activity, 18),
                    onSelected = { index: Int ->
                        activity.lifecycleScope.launch { BackupDownloadJob(activity, entries[index], repository).run() }
                    }
                )
            },
            onFailure = { error ->
                activity.showMessage(
                    "Google Drive Error",
                    error.message ?: "Could not list Google Drive files.",
                    SettingsActionHandler(activity, 21)
                )
            }
        )
    }
}
