/*
 * Handles a parental-control switch. It copies the captured policy with one boolean flag set to
 * the switch state and passes the copy to SettingsHubActivity.applyParentalPolicy with a key
 * naming that flag.
 */
package app.settings

import tv.mitalin.iptv.data.ParentalControl
import tv.mitalin.iptv.data.ParentalPolicy
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

internal class ParentalToggleListener(
    private val policy: ParentalPolicy,
    private val store: ParentalControl,
    private val profileId: String,
    private val activity: SettingsHubActivity,
    private val branch: Int
) : (Boolean) -> Unit {

    override fun invoke(enabled: Boolean) {
        // Branches 0 to 5 set pinEnter, pinExit, live, vod, series and addons; any other branch
        // value sets servers.
        when (branch) {
            0 -> {
                // Each copy starts from the policy captured at construction, not from the stored
                // one, and changes only this flag.
                val updated = policy.copy(pinEnter = enabled)
                // The key string differs per branch and is the only other argument that changes
                // between branches.
                SettingsHubActivity.applyParentalPolicy(store, profileId, activity, updated, "policy:enter")
            }
            1 -> {
                val updated = policy.copy(pinExit = enabled)
                SettingsHubActivity.applyParentalPolicy(store, profileId, activity, updated, "policy:exit")
            }
            2 -> {
                val updated = policy.copy(live = enabled)
                SettingsHubActivity.applyParentalPolicy(store, profileId, activity, updated, "policy:live")
            }
            3 -> {
                val updated = policy.copy(vod = enabled)
                SettingsHubActivity.applyParentalPolicy(store, profileId, activity, updated, "policy:vod")
            }
            4 -> {
                val updated = policy.copy(series = enabled)
                SettingsHubActivity.applyParentalPolicy(store, profileId, activity, updated, "policy:series")
            }
            5 -> {
                val updated = policy.copy(addons = enabled)
                SettingsHubActivity.applyParentalPolicy(store, profileId, activity, updated, "policy:addons")
            }
            else -> {
                val updated = policy.copy(servers = enabled)
                SettingsHubActivity.applyParentalPolicy(store, profileId, activity, updated, "policy:servers")
            }
        }
    }
}
