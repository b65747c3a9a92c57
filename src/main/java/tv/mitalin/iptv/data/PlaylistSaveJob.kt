/*
 * Extension on ChannelCache that simply forwards the given playlist to loadEntryLocked.
 */
package tv.mitalin.iptv.data

import tv.mitalin.iptv.data.db.PlaylistEntity

internal suspend fun ChannelCache.PlaylistSaveJob(playlist: PlaylistEntity) {
    loadEntryLocked(playlist)
}
