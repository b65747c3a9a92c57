package app.settings

import app.tracking.IntegrationsStore
import app.tracking.ProfileIntegrationsConfig
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

/** Opens the input dialog for one tracker credential, chosen by [kind]. */
class ApiKeyDialogAction(
    private val kind: Int,
    private val settings: ProfileIntegrationsConfig,
    private val secrets: IntegrationsStore,
    private val key: String,
    private val activity: SettingsHubActivity,
    private val enabled: Boolean,
) : () -> Unit {
override fun invoke() {
    // kind picks the credential, and any value outside 0 to 3 opens the Trakt access token dialog.
    // Each branch passes its own pair of codes to TrackerToggleAction and SettingsHubActionLambda, and
    // these do not equal kind (kind 2 uses 8 and 11). A new branch therefore needs both codes
    // chosen.
    when (kind) {
        // The field starts with the currently stored value.
        0 -> SettingsHubActivity.showInputValue(activity, "Simkl Client ID", "Simkl Client ID", settings.simkl.clientId, "Save", TrackerToggleAction(3, settings, secrets, key, activity, enabled), SettingsHubActionLambda(activity, enabled, 9), 64
        )
        1 -> SettingsHubActivity.showInputValue(activity, "Simkl Access Token", "Bearer access token", settings.simkl.accessToken, "Save", TrackerToggleAction(4, settings, secrets, key, activity, enabled), SettingsHubActionLambda(activity, enabled, 10), 64
        )
        2 -> SettingsHubActivity.showInputValue(activity, "MDBList API Key", "Your personal MDBList API key", settings.mdblist.apiKey, "Save", TrackerToggleAction(8, settings, secrets, key, activity, enabled), SettingsHubActionLambda(activity, enabled, 11), 64
        )
        3 -> SettingsHubActivity.showInputValue(activity, "Trakt Client ID", "Trakt Client ID", settings.trakt.clientId, "Save", TrackerToggleAction(12, settings, secrets, key, activity, enabled), SettingsHubActionLambda(activity, enabled, 12), 64
        )
        else -> SettingsHubActivity.showInputValue(activity, "Trakt Access Token", "Bearer access token", settings.trakt.accessToken, "Save", TrackerToggleAction(13, settings, secrets, key, activity, enabled), SettingsHubActionLambda(activity, enabled, 13), 64
        )
    }
}
}
