package app.organiser

import java.util.Comparator
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.util.DisplayHelper

/**
 * Sort comparator that compares channels by their display name (affix-stripped
 * where possible, case-insensitive).
 */
internal class ChannelNameComparator(
    private val organiser: PlaylistOverrides,
    private val kind: Int
) : Comparator<Channel> {
    override fun compare(p1: Channel, p2: Channel): Int = when (kind) {
        0 -> compareValues(p1.name, p2.name)
        else -> compareValues(p1.name, p2.name)
    }

    // Falls back to the raw name when stripping the affixes leaves nothing.
    private val Channel.name: String
        get() {
            val stripped = DisplayHelper.stripAffixes(emptyList(), emptyList(), organiser.getChannelName(this))
            // Lowercased so case never decides the order. "bbc one" and "BBC One" compare equal.
            return (if (stripped.isBlank()) organiser.getChannelName(this) else stripped).lowercase()
        }
}
