/*
 * When invoked, opens a choice dialog for backup export settings. Kind 0 picks the backup scope
 * and any other kind picks how credentials and tokens are handled. A scope pick replaces the
 * activity's export options and rebuilds the backup section on the scope row, while a credentials
 * pick goes to BackupEncryptionAction.
 */
package app.settings

import tv.mitalin.iptv.data.BackupManager
import tv.mitalin.iptv.data.BackupScope
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

class ExportOptionsPicker(
    private val activity: SettingsHubActivity,
    private val options: BackupManager.BackupExportOptions,
    private val kind: Int
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> {
                val labels = listOf(
                    "Full account (all profiles, sources, watch state & settings)",
                    "Selected profiles only",
                    "Device settings only (playback, appearance, EPG & remote)"
                )
                val values = listOf(
                    BackupScope.FULL_ACCOUNT,
                    BackupScope.SELECTED_PROFILES,
                    BackupScope.DEVICE_SETTINGS_ONLY
                )
                // Labels and values share one order, so a selected index maps straight to a scope;
                // a scope missing from the list preselects index 0, the full-account row.
                val current = values.indexOf(options.scope).takeIf { it >= 0 } ?: 0
                activity.showChoiceDialog(
                    "Backup scope",
                    labels, current,
                    SettingsHubClickAction(activity, 29),
                    onSelected = { index: Int ->
                        activity.exportOptions = options.copy(scope = values[index])
                        activity.buildBackupSection("bk:scope")
                    }
                )
            }

            else -> {
                val labels = listOf(
                    "Redact credentials & tokens (Recommended for unencrypted files)",
                    "Encrypt credentials & tokens with a passphrase (AES-256-GCM)"
                )
                activity.showChoiceDialog(
                    "Credentials & API tokens",
                    labels, if (options.includeSecrets) 1 else 0,
                    SettingsActionHandler(activity, 1),
                    onSelected = BackupEncryptionAction(activity, options, 1)
                )
            }
        }
    }
}
