/*
 * Holds one guide row (a channel, its time window and programme segments) and a quick fingerprint
 * for telling whether the row's visible content changed.
 */
package app.epg2

import tv.mitalin.iptv.data.model.Channel

data class EpgRowData(
    val channel: Channel,
    val windowStartUnix: Long,
    val windowEndUnix: Long,
    val segments: List<EpgSegment>,
) {
    /** Cheap hash of the visible row content, used to detect changed rows. */
    fun contentHash(): Int {
        var hash = channel.streamId * 31 + channel.playlistId.toInt()
        hash *= 31
        hash = (hash + channel.name.hashCode()) * 31
        hash = (hash + if (channel.isFavourite) 1 else 0) * 31
        val preferredLogoUrl = channel.preferredLogoUrl
        hash = (hash + (preferredLogoUrl?.hashCode() ?: 0)) * 31 + windowStartUnix.toInt()

        // Only the segment count and the first and last segments' programmes are mixed in; middle
        // segments do not affect the result.
        hash = hash * 31 + segments.size
        val first = segments.firstOrNull()
        if (first != null) {
            val p = first.programme
            hash = hash * 31 + (p?.hashCode() ?: 0)
        }
        val last = segments.lastOrNull()
        if (last != null) {
            val p = last.programme
            hash = hash * 31 + (p?.hashCode() ?: 0)
        }
        return hash
    }
    companion object {
        /**
         * Copies a row with a new channel, keeping window and segments.
         */
        fun withChannel(d: EpgRowData, channel: Channel): EpgRowData =
            EpgRowData(channel, d.windowStartUnix, d.windowEndUnix, d.segments)
    }
}
