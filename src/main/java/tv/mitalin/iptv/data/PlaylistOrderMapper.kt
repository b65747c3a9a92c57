package tv.mitalin.iptv.data

import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.model.Channel

/**
 * Kind 0 looks up a playlist's position in [orderMap] by its id; any other
 * kind records the logo entry of channels without a tvg id by stream id.
 */
class PlaylistOrderMapper(
    val orderMap: java.util.LinkedHashMap<Any?, Any?>,
    val kind: Int,
) : (Any?) -> Any? {
    override operator fun invoke(arg: Any?): Any? = when (kind) {
        0 -> run {
            val e = arg as PlaylistEntity
            // Keys are the id as a string; ids not in the map get Int.MAX_VALUE, so they order
            // last.
            orderMap["${e.id}"] as Int? ?: Int.MAX_VALUE
        }
        else -> run {
            val c = arg as Channel
            val tvgId = c.tvgId
            if (tvgId == null || tvgId.isBlank()) {
                val logoKey = IptvSettings.toLogoEntry(c)
                // A later channel with the same stream id overwrites the earlier entry.
                if (logoKey != null) orderMap[c.streamId] = logoKey
            }
            true
        }
    }
}
