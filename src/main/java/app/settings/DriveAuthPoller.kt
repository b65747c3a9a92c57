/*
 * Polls once for the Drive token using the device code from the pairing session, then reports the
 * outcome on the settings activity.
 */
package app.settings

import android.widget.Toast
import tv.mitalin.iptv.data.DeviceCodeSession
import tv.mitalin.iptv.data.DriveBackupStore
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

internal suspend fun pollDriveAuth(
    repository: DriveBackupStore,
    pairing: DeviceCodeSession,
    activity: SettingsHubActivity,
    interactive: Boolean
) {
    val result = repository.pollDeviceToken(pairing.deviceCode)
    // Both outcomes reopen the Drive page in device-flow mode; failure first shows the error text,
    // or a default, and reopens the page when the message is closed.
    result.onSuccess { status ->
        Toast.makeText(activity, "Google Drive connected!", Toast.LENGTH_SHORT).show()
        activity.showGoogleDrivePage("gdrive:device_flow", interactive)
    }.onFailure { error ->
        activity.showMessage(
            "Pairing Not Ready",
            error.message ?: "Authorization pending or failed.",
            { activity.showGoogleDrivePage("gdrive:device_flow", interactive) }
        )
    }
}
