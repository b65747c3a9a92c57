package tv.mitalin.iptv.data

import tv.mitalin.iptv.data.model.Channel

/**
 * Kind 0 updates [tvgIdMap] with the tvg id of each channel whose stream id is
 * in [streamIds]; any other kind collects the trimmed, non-empty tvg ids of
 * channels under their logo entry when that entry is in [streamIds].
 */
class TvgIdMapper(
    val streamIds: java.util.HashSet<Any?>,
    val tvgIdMap: java.util.HashMap<Any?, Any?>,
    val kind: Int,
) : (Any?) -> Any? {
    override operator fun invoke(arg: Any?): Any? = when (kind) {
        0 -> run {
            val c = arg as Channel
            if (c.streamId in streamIds) {
                // A null tvg id removes any earlier mapping for that stream id.
                if (c.tvgId != null) tvgIdMap[c.streamId] = c.tvgId else tvgIdMap.remove(c.streamId)
            }
            // Both kinds always return true.
            true
        }
        else -> run {
            val c = arg as Channel
            // Blank tvg ids are skipped after trimming.
            val epgId = c.tvgId?.trim()?.takeIf { it.isNotEmpty() }
            if (epgId != null) {
                val logoKey = IptvSettings.toLogoEntry(c)
                if (logoKey != null && logoKey in streamIds) {
                    @Suppress("UNCHECKED_CAST")
                    val ids = tvgIdMap.getOrPut(logoKey) { linkedSetOf<String>() } as MutableSet<String>
                    ids.add(epgId)
                }
            }
            true
        }
    }
}
