/*
 * Orders channels alphabetically, ignoring case, by the display name the name store gives for each
 * channel's playlist id, stream id and raw name. Both arguments are cast to Channel, so any other
 * item throws ClassCastException.
 */
package app.player

import app.kotlin.AppHelpers
import tv.mitalin.iptv.data.ChannelNameStore
import tv.mitalin.iptv.data.model.Channel

class ChannelComparator(
    private val value: ChannelNameStore,
    private val lean: Int
) : Comparator<Any?> {
    override fun compare(p0: Any?, p1: Any?): Int {
        return when (lean) {
            0 -> {
                val ch = p0 as Channel
                // Lowercasing before compareValues puts, e.g., "bbc" before "BBC One", since they
                // compare as "bbc" and "bbc one".
                val name = value.getName(ch.playlistId, ch.streamId, ch.name).lowercase()
                val localeInvoker = p1 as Channel
                compareValues(name, value.getName(localeInvoker.playlistId, localeInvoker.streamId, localeInvoker.name).lowercase())
            }
            else -> {
                val ch = p0 as Channel
                val name = value.getName(ch.playlistId, ch.streamId, ch.name).lowercase()
                val episode = p1 as Channel
                val episode2 = value.getName(episode.playlistId, episode.streamId, episode.name).lowercase()
                compareValues(name, episode2)
            }
        }
    }
}
