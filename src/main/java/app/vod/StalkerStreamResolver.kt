/*
 * Creates a portal client for the playlist and asks it for a playable link to a catalog item's
 * command. If a non-"vod" type fails, it retries once as "vod". Every exception, including an item
 * without a command, becomes a null result.
 */
package app.vod

import java.io.IOException
import tv.mitalin.iptv.data.CatalogItem
import tv.mitalin.iptv.data.ChannelHelper
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.ui.vod.StalkerVideoActivity

// Asks the Stalker portal for a playable link; any failure yields null.
object StalkerStreamResolver {
    suspend fun resolveStalkerStream(
        activity: StalkerVideoActivity,
        playlist: PlaylistEntity,
        type: String,
        channel: CatalogItem,
    ) = runCatching {
        val api = ChannelHelper.createApiClient(activity, playlist)
        val series = channel.episode
        val cmd = channel.command ?: throw IOException("This item has no stream.")
        try {
            api.createVodLink(type, cmd, series)
        } catch (e: Exception) {
            // An interruption is rethrown rather than retried; the outer runCatching still turns
            // it into null.
            if (e is InterruptedException) {
                throw e
            }
            if (type == "vod") {
                throw e
            }
            // Retry once as a plain VOD link.
            api.createVodLink("vod", cmd, series)
        }
    }.getOrNull()
}
