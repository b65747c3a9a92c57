package app.settings

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

internal class GeneralListLoader(
    private val activity: SettingsHubActivity,
) {
    suspend fun run() {
        // The hub loads on the IO dispatcher.
        val groups = withContext(Dispatchers.IO) {
            activity.loadHub()
        } as List<LiveTvGroup>
        // The picker is shown only if the user is still on the General tab when loading ends.
        if (activity.currentPage == SettingsTab.GENERAL) {
            activity.showGroupPicker(groups, null)
        }
    }
}
