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
            0 -> activity.showSourceDetail(key, name)
            1 -> activity.showSourceEditor(key, name)
            2 -> activity.showCategoryPolicy(key, "policy:$name:categories")
            else -> activity.showCategoryPolicy(key, "policy:$name:categories")
        }
    }
}
