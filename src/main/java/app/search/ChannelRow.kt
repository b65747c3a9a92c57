/*
 * Search row that wraps a single channel and carries nothing else.
 */
package app.search

import tv.mitalin.iptv.data.model.Channel

data class ChannelRow(val channel: Channel) : SearchRow()
