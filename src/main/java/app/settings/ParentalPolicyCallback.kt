/*
 * Turns a list-choice index into an updated parental policy. invoke looks up the chosen entry in
 * sources and copies policy with one field replaced. Which field is replaced depends on caseIndex.
 * The copy goes to SettingsHubActivity.applyParentalPolicy together with filter, sourceKey, the
 * activity and a key string naming the changed setting.
 */
package app.settings

import tv.mitalin.iptv.data.ParentalControl
import tv.mitalin.iptv.data.ParentalPolicy
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

class ParentalPolicyCallback(
    private val policy: ParentalPolicy,
    private val sources: List<*>,
    private val filter: ParentalControl,
    private val sourceKey: String,
    private val activity: SettingsHubActivity,
    private val caseIndex: Int,
) : Function1<Int, Unit> {

    /**
     * selectedIndex must be a valid index into sources, or the lookup throws. Each entry must also
     * match the cast of its branch.
     */
    override fun invoke(selectedIndex: Int) {
        when (caseIndex) {
            0 -> SettingsHubActivity.applyParentalPolicy(
                filter,
                sourceKey,
                activity,
                policy.copy(addonMode = sources[selectedIndex] as String),
                "policy:addon_sources",
            )

            1 -> SettingsHubActivity.applyParentalPolicy(
                filter,
                sourceKey,
                activity,
                policy.copy(serverMode = sources[selectedIndex] as String),
                "policy:server_sources",
            )

            // Age entries are cast to Int?, so a null entry in sources is accepted and stored as a
            // null maxAge.
            2 -> SettingsHubActivity.applyParentalPolicy(
                filter,
                sourceKey,
                activity,
                policy.copy(maxAge = sources[selectedIndex] as Int?),
                "policy:age",
            )

            3 -> SettingsHubActivity.applyParentalPolicy(
                filter,
                sourceKey,
                activity,
                policy.copy(unrated = sources[selectedIndex] as String),
                "policy:unrated",
            )

            else -> SettingsHubActivity.applyParentalPolicy(
                filter,
                sourceKey,
                activity,
                policy.copy(playlistMode = sources[selectedIndex] as String),
                "policy:playlists",
            )
        }
    }
}
