/*
 * Bundles an archived EPG programme with its optional channel, base position, duration and
 * live-origin flag.
 */
package tv.mitalin.iptv.util

import tv.mitalin.iptv.data.db.EpgTimelineProgramme
import tv.mitalin.iptv.data.model.Channel

data class ArchiveItem(
    val programme: EpgTimelineProgramme,
    val channel: Channel?,
    val basePositionMs: Long,
    val durationMs: Long,
    val fromLive: Boolean
) {
    /**
     * Prints with the prefix Archive, not the class name.
     */
    override fun toString(): String =
        "Archive(programme=$programme, channel=$channel, basePositionMs=$basePositionMs, durationMs=$durationMs, fromLive=$fromLive)"
}
