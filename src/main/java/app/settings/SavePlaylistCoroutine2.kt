/*
 * Fetches the channel list for one playlist through the shared channel cache, returning an empty
 * list if the lookup throws.
 */
package app.settings

import kotlinx.coroutines.CoroutineScope
import tv.mitalin.iptv.data.ChannelCache
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

class SavePlaylistCoroutine2(
    private val activity: SettingsHubActivity,
    private val playlist: PlaylistEntity,
) {
    suspend fun save(scope: CoroutineScope): List<*> {
        return runCatching {
            ChannelCache
                .getOrCreate(activity)
                .getChannels(playlist)
        }.getOrDefault(emptyList())
    }
}
