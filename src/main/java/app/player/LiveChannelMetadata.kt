/*
 * Holds a live channel's display data; the channel, both programmes and the description may be
 * null.
 */
package app.player

import tv.mitalin.iptv.data.db.EpgProgrammeEntity
import tv.mitalin.iptv.data.model.Channel

data class LiveChannelMetadata(
    val channel: Channel?,
    val location: String,
    val now: EpgProgrammeEntity?,
    val next: EpgProgrammeEntity?,
    val initialDescription: String?,
)
