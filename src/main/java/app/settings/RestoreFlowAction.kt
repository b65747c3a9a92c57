/*
 * Drives the steps of restoring a backup from settings, with kind choosing which step to run: a
 * preview page focused on a given row, the restore mode chooser, the passphrase entry, or the
 * restore itself. Each step creates new instances of this action for its back and continue paths.
 * Payload and summary are passed along unchanged, while the chosen mode and passphrase are kept on
 * the activity.
 */
package app.settings

import android.os.SystemClock
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import tv.mitalin.iptv.data.BackupSummary
import tv.mitalin.iptv.data.IptvSettings
import tv.mitalin.iptv.data.RestoreMode
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

class RestoreFlowAction(
    private val activity: SettingsHubActivity,
    private val payload: String,
    private val summary: BackupSummary,
    private val kind: Int) : Function0<Unit> {
    override fun invoke() {
        when (kind) {
            0 -> activity.showRestorePreview(payload, summary, "prev:mode")
            // Kind 1 preselects the entry for the current mode: 0 for merge, otherwise 1. Picking
            // entry 0 sets merge and any other entry sets replace. Both picking and going back
            // return to the preview on the mode row.
            1 -> activity.showChoiceDialog(
                "Restore mode",
                listOf("Merge (Safe default — preserves existing items and respects deletion tombstones)", "Replace (Overwrites playlists, add-ons, servers and profiles in scope)"),
                if (activity.restoreMode == RestoreMode.MERGE) 0 else 1,
                onBack = RestoreFlowAction(activity, payload, summary, 0),
                onSelected = { index: Int ->
                    activity.restoreMode = if (index == 0) RestoreMode.MERGE else RestoreMode.REPLACE
                    RestoreFlowAction(activity, payload, summary, 0).invoke()
                }
            )
            2 -> activity.showRestorePreview(payload, summary, "prev:pass")
            // Kind 3 prefills the field with the stored passphrase, or leaves it empty when none
            // is stored. Continue stores what was entered. Both continue and back return to the
            // preview on the passphrase row.
            3 -> SettingsHubActivity.showInputValue(
                activity,
                "Decryption Passphrase",
                "Backup encryption passphrase",
                activity.passphrase ?: "",
                "Continue",
                { entered: String ->
                    activity.passphrase = entered
                    RestoreFlowAction(activity, payload, summary, 2).invoke()
                },
                RestoreFlowAction(activity, payload, summary, 2),
                0
            )
            // Kinds 4 and 5 both return to the preview with focus on the commit row. Kind 4 is the
            // PIN gate's back action, and kind 5 is the follow-up after the result message.
            4 -> activity.showRestorePreview(payload, summary, "prev:commit")
            5 -> activity.showRestorePreview(payload, summary, "prev:commit")
            else -> {
                // Any other kind runs the restore in the activity's lifecycle scope. Settings
                // listeners are notified only on success, but the result message is shown in both
                // cases.
                val callback: (Any?) -> Unit = {
                    activity.lifecycleScope.launch {
                        // The restore validates the backup and rolls back by itself on failure.
                        val result = activity.backupManager.restoreFromJson(payload, activity.restoreMode, activity.passphrase)
                        if (result.success) activity.onSettingsChanged()
                        activity.showMessage(if (result.success) "Restore complete" else "Restore failed", result.message, RestoreFlowAction(activity, payload, summary, 5))
                    }
                }
                // Ask for the parental PIN when one is set and the last unlock has run out.
                if (activity.parentalPrefs.hasPin() && SystemClock.elapsedRealtime() >= IptvSettings.unlockedUntil)
                    // Kind 4 is passed as the gate's back action, so leaving the gate returns to
                    // the commit row.
                    activity.gatePage("parental", { callback(null) }, RestoreFlowAction(activity, payload, summary, 4), false) else
                    callback(null)
            }
        }
    }
}
