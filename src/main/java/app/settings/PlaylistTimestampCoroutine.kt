/*
 * Refreshes the EPG source at the given URL, passing the current time in Unix seconds.
 */
package app.settings

import tv.mitalin.iptv.data.EpgSourceRefresher
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

    private suspend fun SettingsHubActivity.PlaylistTimestampCoroutine(url: String) = EpgSourceRefresher.refreshSource(applicationContext, url, System.currentTimeMillis() / 1000)
