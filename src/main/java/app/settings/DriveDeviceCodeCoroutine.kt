/*
 * Calls the store to start pairing for the client id and turns the result into either a confirm
 * dialog or an error message.
 */
package app.settings

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import tv.mitalin.iptv.data.DriveAuthStatus
import tv.mitalin.iptv.data.DriveBackupStore
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

/**
 * Starts device-code pairing. On success it shows the verification URL and user code, and
 * 'Complete Pairing' polls for the tokens; closing reopens the Drive page.
 */
internal suspend fun startDriveDeviceCode(
    repository: DriveBackupStore,
    pairing: DriveAuthStatus,
    activity: SettingsHubActivity,
    interactive: Boolean
) {
    // The result wraps success or failure, so a failure is shown to the user rather than thrown
    // out of this function.
    val result = repository.startDeviceCode(pairing.clientId)
    result.onSuccess { session ->
        val message = "1. On your phone or computer, open:\n" +
            "${session.verificationUrl}\n\n" +
            "2. Enter code: ${session.userCode}\n\n" +
            "3. Approve Google Drive file access, then press 'Complete Pairing' below."

        // Confirming launches the poll in the activity's lifecycle scope, which Android cancels
        // when the activity is destroyed; cancelling the dialog returns to the Drive page without
        // polling.
        activity.showConfirmDialog(
            "Link Google Drive",
            message,
            "Complete Pairing",
            { activity.lifecycleScope.launch { pollDriveAuth(repository, session, activity, interactive) } },
            { activity.showGoogleDrivePage("gdrive:device_flow", interactive) }
        )
    }.onFailure { error ->
        activity.showMessage(
            "Device Code Error",
            error.message ?: "Could not start Google device code flow.",
            { activity.showGoogleDrivePage("gdrive:device_flow", interactive) }
        )
    }
}
