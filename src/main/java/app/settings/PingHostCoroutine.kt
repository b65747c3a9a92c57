package app.settings

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

/**
 * Pings [host] on the IO dispatcher and shows the result to the user.
 */
class PingHostCoroutine(
    private val activity: SettingsHubActivity,
    private val host: String
) {
    suspend fun run() {
        // PingHostTask runs on the IO dispatcher; showMessage then runs back on the caller's
        // context.
        val result = withContext(Dispatchers.IO) { PingHostTask(host).ping() }
        activity.showMessage("Ping result", result, { activity.showMainSettings(activity.currentSection) })
    }
}
