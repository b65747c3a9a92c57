/*
 * Removes a playlist and everything cached for it. That covers the database row, the channel
 * cache, catalogue files and channel names keyed by its id, and the catalogue cached for its
 * server and username. It then clears the saved account only if both its server URL and username
 * match.
 */
package app.settings

import android.content.Context
import tv.mitalin.iptv.data.AuthTokenUtils
import tv.mitalin.iptv.data.CatalogueCache
import tv.mitalin.iptv.data.ChannelCache
import tv.mitalin.iptv.data.ChannelNameStore
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

suspend fun deletePlaylist(
    activity: SettingsHubActivity,
    playlist: PlaylistEntity,
    appContext: Context
) {
    activity.database.playlistDao().delete(playlist)
    ChannelCache.getInstance(appContext).removePlaylist(playlist.id)
    CatalogueCache(appContext).clearAccountFiles(playlist.id)
    ChannelNameStore(appContext).removeEntriesFor(playlist.id)
    AuthTokenUtils.evictCachedCatalog(playlist.serverUrl, playlist.username)

    activity.prefsManager.loadAccount()?.let {
        if (it.serverUrl == playlist.serverUrl && it.username == playlist.username) {
            activity.prefsManager.clearAccount()
        }
    }
}
