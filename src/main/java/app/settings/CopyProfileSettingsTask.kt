/*
 * Copies settings from a source profile on the IO dispatcher. On success it refreshes the settings
 * hub and reopens its profile list; on failure it shows an error message.
 */
package app.settings

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.ProfileCloner
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

internal class CopyProfileSettingsTask(
    private val activity: SettingsHubActivity,
    private val sourceProfile: String,
    private val playlistId: String,
) {
    suspend fun run() {
        val profileManager = activity.profileManager
        val result = withContext(Dispatchers.IO) {
            ProfileCloner(playlistId, profileManager, sourceProfile).clone()
        }
        // The copy can outlast the screen, so the UI is only touched while the activity is neither
        // finishing nor destroyed.
        if (!activity.isFinishing && !activity.isDestroyed) {
            if (result) {
                activity.onSettingsChanged()
                activity.showProfiles("profiles:add")
            } else {
                activity.showMessage(
                    "Add profile",
                    "Could not copy settings from \"$sourceProfile\".",
                    SettingsHubClickAction(activity, 1),
                )
            }
        }
    }
}
