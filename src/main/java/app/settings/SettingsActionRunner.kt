package app.settings

import tv.mitalin.iptv.ui.settings.SettingsHubActivity

class SettingsActionRunner(
    private val activity: SettingsHubActivity,
    private val key: String,
    private val name: String,
    private val caseId: Int,
) : () -> Unit {
    override fun invoke() {
        // caseId 2 and any other value both open the category policy page keyed
        // "policy:<name>:categories".
        when (caseId) {
            // key is the logo source id and name the field row to focus on its page.
            0 -> activity.showLogoSourceEditor(key, name)
            1 -> activity.showLogoSourceEditor(key, name)
            // key is the profile name; its policy page opens on the category row.
            2 -> activity.showProfilePolicy(key, "policy:$name:categories")
            else -> activity.showProfilePolicy(key, "policy:$name:categories")
        }
    }
}
