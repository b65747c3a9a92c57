/*
 * Calls clear on the activity database's channel history DAO, suspending until done.
 */
package app.settings

import tv.mitalin.iptv.ui.settings.SettingsHubActivity

class ClearChannelHistory(private val activity: SettingsHubActivity) {

    suspend fun run() {
        activity.getDatabase().channelHistoryDao().clear()
    }
}
