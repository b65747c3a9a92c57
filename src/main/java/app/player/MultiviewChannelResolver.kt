/*
 * Finds a current version of a channel through MultiviewSources, and any exception from that
 * lookup counts as no result.
 */
package app.player

import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.multiview.MultiviewSourceId
import tv.mitalin.iptv.ui.multiview.MultiviewSources
import tv.mitalin.iptv.ui.player.PlayerActivity

class MultiviewChannelResolver(
    private val channel: Channel,
    private val activity: PlayerActivity,
) {
    suspend fun resolve(): Channel? {
        val fresh = runCatching {
            MultiviewSources(activity).resolve(
                MultiviewSourceId(channel.playlistId, channel.streamId),
            )
        }.getOrNull()
        // Without a fresh result the given channel is returned, unless its stream URL is blank, in
        // which case the result is null.
        return fresh ?: if (channel.streamUrl.isBlank()) null else channel
    }
}
