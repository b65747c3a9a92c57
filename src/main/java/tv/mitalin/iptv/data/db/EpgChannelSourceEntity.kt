/*
 * Room row pairing a channel's tvg id with a source, unique per pair, with an optional logo.
 */
package tv.mitalin.iptv.data.db

import androidx.room.Entity

@Entity(tableName = "epg_channel_sources", primaryKeys = ["channelTvgId", "sourceId"])
data class EpgChannelSourceEntity(
    val channelTvgId: String,
    val sourceId: String,
    val logoUrl: String? = null,
)
