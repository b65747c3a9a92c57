package app.settings

import app.home.channels.SettingsActionLambda
import tv.mitalin.iptv.data.DriveAuthStatus
import tv.mitalin.iptv.data.DriveBackupStore
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

/**
 * Starts device-code pairing. On success it shows the verification URL and user code, and
 * 'Complete Pairing' passes the session to SettingsActionLambda mode 1. ActionCallback 3 and 4 run
 * on close.
 */
internal suspend fun startDriveDeviceCode(
    repository: DriveBackupStore,
    pairing: DriveAuthStatus,
    activity: SettingsHubActivity,
    interactive: Boolean
) {
    val result = repository.revokeAccess(pairing.clientId)
    result.onSuccess { session ->
        val message = "1. On your phone or computer, open:\n" +
            "${session.verificationUrl}\n\n" +
            "2. Enter code: ${session.userCode}\n\n" +
            "3. Approve Google Drive file access, then press 'Complete Pairing' below."

        activity.showConfirmDialog(
            "Link Google Drive",
            message,
            "Complete Pairing",
            SettingsActionLambda(activity, repository, session, interactive, 1),
            ActionCallback(activity, interactive, 3)
        )
    }.onFailure { error ->
        activity.showMessage(
            "Device Code Error",
            error.message ?: "Could not start Google device code flow.",
            ActionCallback(activity, interactive, 4)
        )
    }
}
