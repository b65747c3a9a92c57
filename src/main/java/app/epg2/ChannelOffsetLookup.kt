package app.epg2

import tv.mitalin.iptv.data.GroupSettingsStore
import tv.mitalin.iptv.data.model.Channel

/** Returns the EPG offset in seconds for a channel, cached per (playlist, category). */
class ChannelOffsetLookup(
    private val offsetCache: HashMap<Pair<Long, String?>, Long>,
    private val repository: GroupSettingsStore,
    private val kind: Int,
) : (Channel) -> Long {
    /**
     * Both kinds compute the same value the same way.
     */
    override fun invoke(channel: Channel): Long {
        when (kind) {
            0 -> {
                val l = channel.playlistId
                val categoryId = channel.categoryId
                // Channels with the same playlist and category share one settings lookup. A null
                // category is a key of its own.
                val key = Pair(l, categoryId)
                var o = offsetCache[key]
                if (o == null) {
                    val playlistId = channel.playlistId
                    val categoryId1 = channel.categoryId
                    val settings = repository.getSettings(categoryId1, playlistId)
                    // Minutes become seconds, e.g. an offset of -90 minutes gives -5400.
                    o = settings.epgOffsetMinutes * 60L
                    // Entries are only added here and never refreshed, so later settings changes
                    // do not reach a cached key.
                    offsetCache[key] = o
                }
                return o
            }
            else -> {
                val l = channel.playlistId
                val categoryId = channel.categoryId
                val key = Pair(l, categoryId)
                var o = offsetCache[key]
                if (o == null) {
                    val playlistId = channel.playlistId
                    val categoryId1 = channel.categoryId
                    val settings = repository.getSettings(categoryId1, playlistId)
                    o = settings.epgOffsetMinutes * 60L
                    offsetCache[key] = o
                }
                return o
            }
        }
    }
}
