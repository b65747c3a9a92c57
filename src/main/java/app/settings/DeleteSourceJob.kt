/*
 * Removes an EPG source off the main thread, then either shows an error message or starts an EPG
 * sync and reopens the EPG library page.
 */
package app.settings

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.EpgSourceRegistry
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

suspend fun DeleteSourceJob(activity: SettingsHubActivity, sourceId: String) {
    // runCatching turns any exception from removeSource into a failed Result, so a storage error
    // reaches the message branch.
    val result = withContext(Dispatchers.IO) {
        runCatching { EpgSourceRegistry.get(activity).removeSource(sourceId) }
    }

    when {
        result.isFailure -> {
            activity.showMessage(
                "Could not delete source",
                "Secure storage could not be updated.",
                SettingsHubArgumentAction(activity, sourceId, 12)
            )
        }
        else -> {
            activity.startEpgSync(true)
            activity.showEpgLibrary("epglib:add")
        }
    }
}
