/*
 * Pairs a channel and its identity with its original list position.
 */
package tv.mitalin.iptv.data

import tv.mitalin.iptv.data.model.Channel

internal data class IndexedCandidate(
    val originalIndex: Int,
    val channel: Channel,
    val identity: ChannelIdentity
)
