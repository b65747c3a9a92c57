package tv.mitalin.iptv.data

import java.util.concurrent.ConcurrentHashMap

/** The parsed identity of each channel name, worked out once on first use. */
class NamedInstanceMap {
    private val entries = ConcurrentHashMap<String, Pair<String, Lazy<ChannelIdentity>>>()

    /**
     * A plain lookup comes first; computeIfAbsent then creates at most one entry per name.
     */
    fun getOrCreate(name: String): Pair<String, Lazy<ChannelIdentity>> =
        entries[name] ?: entries.computeIfAbsent(name) { Pair(name, lazy { ChannelNameNormalizer.parseRawName(name) }) }
}
