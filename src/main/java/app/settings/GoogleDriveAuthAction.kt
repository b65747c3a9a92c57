/*
 * Click action for the Google Drive settings page, with two behaviours chosen by the constructor
 * that built it. Kind 0 (activity passed first) prompts for an access token, and kind 1 (store
 * passed first) removes the stored credentials. Both paths end on the Google Drive page and pass
 * the reload flag through unchanged.
 */
package app.settings

import android.widget.Toast
import tv.mitalin.iptv.data.DriveBackupStore
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

internal class GoogleDriveAuthAction : () -> Unit {
    /**
     * Fixed at construction: 0 from the (activity, store, reload) form and 1 from the (store,
     * activity, reload) form, since parameter order is the only thing that tells the two apart.
     */
    private val kind: Int
    private val settingsStore: DriveBackupStore
    private val activity: SettingsHubActivity
    private val reload: Boolean

    constructor(store: DriveBackupStore, activity: SettingsHubActivity, reload: Boolean) {
        kind = 1
        settingsStore = store
        this.activity = activity
        this.reload = reload
    }

    constructor(activity: SettingsHubActivity, store: DriveBackupStore, reload: Boolean) {
        kind = 0
        this.activity = activity
        settingsStore = store
        this.reload = reload
    }

    override operator fun invoke() {
        val reloadAfter = reload
        val store = settingsStore
        when (kind) {
            0 -> {
                val hub = activity
                // Saving the entered token goes to DriveAuthLambda; the cancel callback reopens
                // the Drive page with null and the same reload flag.
                SettingsHubActivity.showInputValue(hub, "Google Drive Access Token", "ya29.... (scope: drive.file)", "", "Save Token", DriveAuthLambda(store, hub, reloadAfter, 1), { hub.showGoogleDrivePage(null, reloadAfter) }, 128)
            }
            else -> {
                // Forget every stored credential of the connected account.
                store.prefs.edit()
                    .remove("access_token")
                    .remove("refresh_token")
                    .remove("expires_at_ms")
                    .remove("account_label")
                    .apply()
                val hub = activity
                Toast.makeText(hub, "Google Drive disconnected", Toast.LENGTH_SHORT).show()
                // Reopens the page with "gdrive:client_id" instead of null, after the credential
                // keys were removed with apply().
                hub.showGoogleDrivePage("gdrive:client_id", reloadAfter)
            }
        }
    }
}
