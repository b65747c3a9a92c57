/*
 * A callback for the backup encryption setting: kind 0 takes a typed passphrase, and any other
 * kind takes a numeric choice. Choice 0 turns secrets off, and any other choice opens a passphrase
 * input whose confirm action is a new kind-0 instance, so the two steps chain. Each accepted
 * change copies options into activity.exportOptions and rebuilds the "bk:secrets" section.
 */
package app.settings

import android.widget.Toast
import tv.mitalin.iptv.data.BackupManager
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

internal class BackupEncryptionAction(
    private val activity: SettingsHubActivity,
    private val options: BackupManager.BackupExportOptions,
    private val kind: Int,
) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        when (kind) {
            0 -> {
                val pass = value as String
                // A passphrase such as "abcde" (5 characters) only shows a toast and leaves the
                // options unchanged.
                if (pass.length < 6) {
                    Toast.makeText(activity, "Passphrase must be at least 6 characters", Toast.LENGTH_LONG).show()
                } else {
                    activity.exportOptions = options.copy(includeSecrets = true, passphrase = pass)
                    activity.buildBackupSection("bk:secrets")
                }
            }
            else -> {
                val choice = (value as Number).toInt()
                if (choice == 0) {
                    activity.exportOptions = options.copy(includeSecrets = false, passphrase = null)
                    activity.buildBackupSection("bk:secrets")
                } else {
                    // The input is prefilled with the current passphrase, and cancelling only
                    // rebuilds the section.
                    SettingsHubActivity.showInputValue(activity, "Backup Encryption Passphrase", "Enter passphrase (at least 6 characters)", options.passphrase ?: "", "Use Passphrase", BackupEncryptionAction(activity, options, 0), { activity.buildBackupSection("bk:secrets") }, 64,
                    )
                }
            }
        }
    }
}
