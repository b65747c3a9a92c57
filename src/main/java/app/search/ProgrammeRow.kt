/*
 * Holds one programme search result: the optional channel, display names, start and end times,
 * catch-up flag and id.
 */
package app.search

import tv.mitalin.iptv.data.model.Channel

data class ProgrammeRow(
    val channel: Channel?,
    val channelName: String,
    val playlistLabel: String,
    val title: String,
    val startUnix: Long,
    val endUnix: Long,
    val isCatchup: Boolean,
    val programmeId: Long
) : SearchRow()
