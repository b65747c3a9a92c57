/*
 * A single Function1 that acts as many different filters or mappers, chosen by kind. Each branch
 * casts its argument to the type that kind expects and uses filterValue as a prefix, an id, a
 * replacement value or a target.
 */
package app.epg2

import tv.mitalin.iptv.data.GroupSettingsManager
import tv.mitalin.iptv.data.PlaylistSettingsManager
import tv.mitalin.iptv.data.SyncedEpgChannel
import tv.mitalin.iptv.data.model.Channel

class EpgFilterPredicate(
    private val filterValue: String?,
    private val kind: Int
) : Function1<Any?, Any?> {
    override fun invoke(channel: Any?) = when (kind) {
        // A null filter accepts every channel. Otherwise a channel matches only when playlistId
        // and categoryId joined by a colon equal the filter, for example playlist 3 with category
        // 12 matches "3:12".
        0 -> (channel as Channel).let { ch ->
            val filter = filterValue ?: return@let true
            "${ch.playlistId}:${ch.categoryId}" == filter
        }
        1 -> (channel as Map.Entry<*, *>).let { (key, _) -> (key as String).startsWith(filterValue!!) }
        2 -> (channel as IntRange).let { range -> filterValue!!.substring(range) }
        3 -> (channel as String).let { fileName ->
            fileName.startsWith(filterValue!!) && fileName.endsWith(".json")
        }
        // This reverses the file naming that kind 3 accepts: with filterValue "p", the name
        // "p7.json" gives 7, and a non-numeric middle gives null.
        4 -> (channel as String).removePrefix(filterValue!!)
            .removeSuffix(".json")
            .toIntOrNull()
        5 -> (channel as String).startsWith(filterValue!!)
        6 -> (channel as String).startsWith(filterValue!!)
        7 -> (channel as SyncedEpgChannel).let { it.sourceId == filterValue }
        8 -> (channel as GroupSettingsManager.GroupSettings).copy(renamedName = filterValue)
        // This matches only when filterValue is followed by a pipe, so "a" matches "a|x" but not
        // "ab|x".
        9 -> (channel as String).startsWith("$filterValue|")
        10 -> (channel as String).startsWith("$filterValue|")
        // A null filterValue is stored as an empty string in kinds 11 and 12.
        11 -> (channel as PlaylistSettingsManager.PlaylistSettings).copy(lastRefreshStatusText = filterValue.orEmpty())
        12 -> (channel as PlaylistSettingsManager.PlaylistSettings).copy(userAgent = filterValue.orEmpty())
        // Here the roles are reversed: filterValue must begin with the argument directory plus
        // "-c-". An empty directory never matches.
        13 -> (channel as String).let { dir -> dir.isNotEmpty() && filterValue!!.startsWith("$dir-c-") }
        14 -> (channel as String).startsWith(filterValue!!)
        else -> (channel as String).startsWith(filterValue!!)
    }
}
