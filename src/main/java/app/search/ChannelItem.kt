/*
 * List entry holding a channel and its playlist name, which may be null.
 */
package app.search

import tv.mitalin.iptv.data.model.Channel

data class ChannelItem(
    val channel: Channel,
    val playlistName: String?,
) : ListEntry()
