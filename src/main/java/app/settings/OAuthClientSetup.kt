/*
 * Runs one of two steps of Google Drive sign-in setup, picked by which constructor built the
 * object. Mode 0 opens an input dialog prefilled with the saved client ID and wired to two
 * callbacks built from the same store, activity and flag. Mode 1 shows a toast while the client ID
 * is blank, and otherwise starts the device-code flow in the activity's lifecycle scope.
 */
package app.settings

import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import tv.mitalin.iptv.data.DriveAuthStatus
import tv.mitalin.iptv.data.DriveBackupStore
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

class OAuthClientSetup : Function0<Unit> {
    val mode: Int
    val credentials: DriveAuthStatus
    val activity: SettingsHubActivity
    val profileStore: DriveBackupStore
    val forceRefresh: Boolean

    /**
     * Putting credentials first selects mode 1, the device-code step; the other overload, with
     * activity first, selects mode 0.
     */
    constructor(
        credentials: DriveAuthStatus,
        activity: SettingsHubActivity,
        profileStore: DriveBackupStore,
        forceRefresh: Boolean
    ) {
        this.mode = 1
        this.credentials = credentials
        this.activity = activity
        this.profileStore = profileStore
        this.forceRefresh = forceRefresh
    }

    override operator fun invoke() {
        // Only 0 and 1 are ever set, so the else branch is mode 1.
        when (this.mode) {
            0 -> {
                val savedId = this.credentials.clientId
                SettingsHubActivity.showInputValue(this.activity, "Google OAuth Client ID", "e.g. 123456-abcdef.apps.googleusercontent.com", savedId, "Save Client ID", DriveAuthLambda(this.profileStore, this.activity, this.forceRefresh, 0), SettingsHubActionLambda(this.activity, this.forceRefresh, 1), 64
                )
            }

            else -> {
                val currentCreds = this.credentials
                // isBlank also rejects a client ID made only of whitespace.
                if (currentCreds.clientId.isBlank()) {
                    Toast.makeText(
                        this.activity,
                        "Enter your Google OAuth Client ID in step 1 first.",
                        Toast.LENGTH_LONG
                    ).show()
                } else {
                    // The coroutine belongs to the activity's lifecycle scope, so it is cancelled
                    // when the activity is destroyed.
                    this.activity.lifecycleScope.launch {
                        startDriveDeviceCode(
                            profileStore,
                            currentCreds,
                            activity,
                            forceRefresh
                        )
                    }
                }
            }
        }
    }

    constructor(
        activity: SettingsHubActivity,
        credentials: DriveAuthStatus,
        profileStore: DriveBackupStore,
        forceRefresh: Boolean
    ) {
        this.mode = 0
        this.activity = activity
        this.credentials = credentials
        this.profileStore = profileStore
        this.forceRefresh = forceRefresh
    }
}
