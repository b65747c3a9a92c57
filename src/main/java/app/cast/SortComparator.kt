/*
 * Provides many orderings through one Comparator class, chosen by the integer mode fixed at
 * construction. Most modes cast the delegate to a comparator, run it first and only break its ties
 * with a mode-specific key, so instances can be nested to build multi-key sorts: mode 0 over mode
 * 1 over a flag comparator gives three keys. Modes 10, 15, 18 and 27 instead treat the delegate as
 * lookup data: a language string, an index map, the home activity, or a string set. Any mode above
 * 28 falls to the last branch, which orders like mode 25.
 */
package app.cast

import app.addon.ui.NextUpEpisode
import app.addon.ui.RecencyKey
import app.addon.ui.ResumeItem
import app.remote.DiscoveredTvTarget
import java.io.File
import java.util.Locale
import tv.mitalin.iptv.addon.AddonSubtitle
import tv.mitalin.iptv.addon.MetaVideo
import tv.mitalin.iptv.data.db.ResumePlaybackEntity
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.data.sports.SportsEvent
import tv.mitalin.iptv.data.sports.SportsLeague
import tv.mitalin.iptv.data.sports.SportsText
import tv.mitalin.iptv.ui.home.TvHomeActivity

/**
 * Multi-purpose comparator: [mode] picks the ordering, [delegate] holds the comparator applied
 * first (or the lookup data the ordering needs).
 */
class SortComparator(val mode: Int, val delegate: Any?) : Comparator<Any?> {

    /**
     * Each branch casts the delegate and both elements without checking, so a mode paired with the
     * wrong delegate or element type fails with ClassCastException on the first comparison rather
     * than at construction.
     */
    override fun compare(o1: Any?, o2: Any?): Int {
        return when (mode) {
            0 -> {
                @Suppress("UNCHECKED_CAST")
                val d = delegate as Comparator<Any?>
                // Mode 0 breaks ties by ascending channel count, with a track whose format is
                // missing counted as 2 channels. For example, a 6-channel track and a track with
                // no format compare as 6 against 2, so the unformatted one sorts first.
                val primary = d.compare(o1, o2)
                if (primary == 0) compareValues(
                    (o1 as QueueTrackOutput).currentFormat?.channelCount ?: 2,
                    (o2 as QueueTrackOutput).currentFormat?.channelCount ?: 2
                )
                else primary
            }
            1 -> {
                @Suppress("UNCHECKED_CAST")
                val d = delegate as Comparator<Any?>
                val primary = d.compare(o1, o2)
                // Tracks with an AAC or MPEG audio mime type come first.
                if (primary != 0) primary else (o2 as QueueTrackOutput).currentFormat?.sampleMimeType.let {
                    // The second element's mime type is compared first, so the arguments are
                    // reversed. If o1 is AAC and o2 is not, compareValues(false, true) returns -1
                    // and o1 comes first. A missing mime becomes the empty string, which matches
                    // neither type.
                    val am = it
                        ?: ""; run {
                        val mime1: Any? = (o1 as QueueTrackOutput).currentFormat?.sampleMimeType
                        val mp = compareValues(
                            am == "audio/mp4a-latm" || am == "audio/mpeg",
                            mime1 == "audio/mp4a-latm" || mime1 == "audio/mpeg"
                        )
                        mp
                    }
                }
            }
            2 -> {
                @Suppress("UNCHECKED_CAST")
                val d = delegate as Comparator<CastDevice>
                val primary = d.compare(o1 as CastDevice, o2 as CastDevice)
                // Lowercasing with Locale.ROOT keeps the name tie-break independent of the device
                // language.
                if (primary != 0) primary else compareValues(o1.name.lowercase(Locale.ROOT), o2.name.lowercase(Locale.ROOT))
            }
            3 -> {
                @Suppress("UNCHECKED_CAST")
                val d = delegate as Comparator<DiscoveredTvTarget>
                val primary = d.compare(o1 as DiscoveredTvTarget, o2 as DiscoveredTvTarget)
                // Same name tie-break as mode 2, applied to discovered TV targets.
                if (primary != 0) primary else compareValues(o1.name.lowercase(Locale.ROOT), o2.name.lowercase(Locale.ROOT))
            }
            4 -> {
                @Suppress("UNCHECKED_CAST")
                val d = delegate as Comparator<DiscoveredTvTarget>
                val primary = d.compare(o1 as DiscoveredTvTarget, o2 as DiscoveredTvTarget)
                // The operands are swapped so that paired targets (true) sort before unpaired ones
                // (false).
                if (primary != 0) primary else compareValues(o2.paired, o1.paired)
            }
            5 -> {
                @Suppress("UNCHECKED_CAST")
                val d = delegate as Comparator<DiscoveredTvTarget>
                val primary = d.compare(o1 as DiscoveredTvTarget, o2 as DiscoveredTvTarget)
                // The operands are swapped so that online targets sort before offline ones.
                if (primary != 0) primary else compareValues(o2.online, o1.online)
            }
            6 -> {
                @Suppress("UNCHECKED_CAST")
                val outer = delegate as Comparator<Map.Entry<*, *>>
                val primary = outer.compare(o1 as Map.Entry<*, *>, o2 as Map.Entry<*, *>)
                // The elements must be map entries keyed by a Pair. Ties are broken by the pair's
                // second component in ascending order, and compareValues puts a null before any
                // value.
                if (primary != 0) primary else {
                    @Suppress("UNCHECKED_CAST")
                    val k1 = (o1.key as Pair<*, *>).second as Comparable<Any>?
                    @Suppress("UNCHECKED_CAST")
                    val k2 = (o2.key as Pair<*, *>).second as Comparable<Any>?
                    compareValues(k1, k2)
                }
            }
            7 -> {
                @Suppress("UNCHECKED_CAST")
                val outer = delegate as Comparator<Map.Entry<*, *>>
                val primary = outer.compare(o1 as Map.Entry<*, *>, o2 as Map.Entry<*, *>)
                if (primary != 0) primary else {
                    val u1 = (o1.value as ResumePlaybackEntity).updatedAtUnix
                    val u2 = (o2.value as ResumePlaybackEntity).updatedAtUnix
                    // Ties go to the older entity first, because updatedAtUnix ascends here,
                    // unlike mode 11 which puts the newest first.
                    compareValues(u1, u2)
                }
            }
            8 -> {
                @Suppress("UNCHECKED_CAST")
                val outer = delegate as Comparator<Map.Entry<*, *>>
                val primary = outer.compare(o1 as Map.Entry<*, *>, o2 as Map.Entry<*, *>)
                // Same as mode 6, except that ties are broken by the key pair's first component.
                if (primary != 0) primary else {
                    @Suppress("UNCHECKED_CAST")
                    val k1 = (o1.key as Pair<*, *>).first as Comparable<Any>?
                    @Suppress("UNCHECKED_CAST")
                    val k2 = (o2.key as Pair<*, *>).first as Comparable<Any>?
                    compareValues(k1, k2)
                }
            }
            9 -> {
                @Suppress("UNCHECKED_CAST")
                val d = delegate as Comparator<Any?>
                val primary = d.compare(o1, o2)
                // Same tie-break as mode 6, but the delegate receives the raw elements as Any?
                // instead of typed map entries.
                if (primary != 0) primary else {
                    @Suppress("UNCHECKED_CAST")
                    val k1 = ((o1 as Map.Entry<*, *>).key as Pair<*, *>).second as Comparable<Any>?
                    @Suppress("UNCHECKED_CAST")
                    val k2 = ((o2 as Map.Entry<*, *>).key as Pair<*, *>).second as Comparable<Any>?
                    compareValues(k1, k2)
                }
            }
            10 -> {
                // Forced subtitles in the given language come first.
                val dLang = delegate as String
                val preferred1 = o1 as AddonSubtitle
                val preferred2 = o2 as AddonSubtitle
                val p1 = preferred1.isForced && preferred1.baseLang.equals(dLang, ignoreCase = true)
                val p2 = preferred2.isForced && preferred2.baseLang.equals(dLang, ignoreCase = true)
                // No delegate comparator is involved. Swapping the operands puts true first, and
                // all other subtitles compare equal to each other, so a stable sort keeps their
                // original order.
                compareValues(p2, p1)
            }
            11 -> {
                @Suppress("UNCHECKED_CAST")
                val c = delegate as Comparator<Any?>
                val primary = c.compare(o1 as ResumeItem, o2 as ResumeItem)
                // For equal items, the larger updatedAtUnix, meaning the most recently updated,
                // sorts first.
                if (primary != 0) primary else compareValues(o2.entity.updatedAtUnix, o1.entity.updatedAtUnix)
            }
            12 -> {
                val c = delegate as RecencyKey
                val primary = c.compare(o1 as NextUpEpisode, o2 as NextUpEpisode)
                // The delegate is called here as a comparator of episodes. Ties put the latest
                // release first, and a missing release time counts as 0, so such episodes sink to
                // the end.
                if (primary != 0) primary else compareValues(o2.releaseEpochMs ?: 0L, o1.releaseEpochMs ?: 0L)
            }
            13 -> {
                @Suppress("UNCHECKED_CAST")
                val c = delegate as Comparator<Any?>
                val primary = c.compare(o1 as NextUpEpisode, o2 as NextUpEpisode)
                // Swapped operands put the most recently watched episode first.
                if (primary != 0) primary else compareValues(o2.lastWatchedUnix, o1.lastWatchedUnix)
            }
            14 -> {
                @Suppress("UNCHECKED_CAST")
                val c = delegate as Comparator<Any?>
                val primary = c.compare(o1 as Channel, o2 as Channel)
                // Ties fall back to the lowercase channel name.
                if (primary != 0) primary else compareValues(
                    (o1 as Channel).name.lowercase(Locale.ROOT),
                    (o2 as Channel).name.lowercase(
                        Locale.ROOT
                    )
                )
            }
            15 -> {
                @Suppress("UNCHECKED_CAST")
                val indexMap = delegate as Map<String, Int>
                // Each channel is looked up under the key "playlistId-streamId". A channel absent
                // from the map gets Int.MAX_VALUE and goes after every listed one. For example,
                // with the map {"3-10": 0}, channel 3/10 sorts before every unlisted channel, and
                // unlisted channels tie with each other.
                val k1 = "${(o1 as Channel).playlistId}-${o1.streamId}"
                val k2 = "${(o2 as Channel).playlistId}-${o2.streamId}"
                compareValues(indexMap[k1] ?: Int.MAX_VALUE, indexMap[k2] ?: Int.MAX_VALUE)
            }
            16 -> {
                @Suppress("UNCHECKED_CAST")
                val c = delegate as Comparator<Any?>
                val primary = c.compare(o1, o2)
                if (primary != 0) primary else {
                    val name1 = (o1 as File).name.lowercase(Locale.ROOT)
                    val name2 = (o2 as File).name.lowercase(Locale.ROOT)
                    // Ties fall back to the lowercase file name.
                    compareValues(name1, name2)
                }
            }
            17 -> {
                @Suppress("UNCHECKED_CAST")
                val c = delegate as Comparator<Any?>
                val primary = c.compare(o1, o2)
                // Swapped operands put the newest file first. File.lastModified returns 0 for a
                // file that cannot be read, so such files go last.
                if (primary != 0) primary else compareValues((o2 as File).lastModified(), (o1 as File).lastModified())
            }
            18 -> {
                // The formatter on the activity is called for both channels on every comparison,
                // and the results are compared lowercase with no further tie-break.
                compareValues(
                    (delegate as TvHomeActivity).nameFormatter.getName(
                        (o1 as Channel).playlistId,
                        o1.streamId,
                        o1.name
                    ).lowercase(Locale.ROOT),
                    (delegate as TvHomeActivity).nameFormatter.getName(
                        (o2 as Channel).playlistId,
                        o2.streamId,
                        o2.name
                    ).lowercase(Locale.ROOT)
                )
            }
            19 -> {
                @Suppress("UNCHECKED_CAST")
                val o2c = delegate as Comparator<Any?>
                val primary = o2c.compare(o1, o2)
                // Ties are broken after truncating to Int, so 2.7 and 2.2 both become 2 and still
                // compare equal.
                if (primary != 0) primary else compareValues((o1 as Number).toInt(), (o2 as Number).toInt())
            }
            20 -> {
                @Suppress("UNCHECKED_CAST")
                val o2c = delegate as Comparator<Any?>
                val primary = o2c.compare(o1, o2)
                if (primary != 0) primary else compareValues(
                    (o1 as MetaVideo).episode ?: Int.MAX_VALUE,
                    (o2 as MetaVideo).episode ?: Int.MAX_VALUE
                )
            }
            21 -> {
                val c = delegate as RecencyKey
                // Ordering is identical to mode 12.
                val primary = c.compare(o1 as NextUpEpisode, o2 as NextUpEpisode)
                if (primary != 0) primary else compareValues(o2.releaseEpochMs ?: 0L, o1.releaseEpochMs ?: 0L)
            }
            22 -> {
                @Suppress("UNCHECKED_CAST")
                val c = delegate as Comparator<NextUpEpisode>
                val primary = c.compare(o1 as NextUpEpisode, o2 as NextUpEpisode)
                // Ordering is identical to mode 13, with the delegate typed as an episode
                // comparator.
                if (primary != 0) primary else compareValues(o2.lastWatchedUnix, o1.lastWatchedUnix)
            }
            23 -> {
                @Suppress("UNCHECKED_CAST")
                val c = delegate as Comparator<SportsLeague>
                val primary = c.compare(o1 as SportsLeague, o2 as SportsLeague)
                // Ties are broken by the sport value in ascending order.
                if (primary != 0) primary else compareValues(o1.sport, o2.sport)
            }
            24 -> {
                @Suppress("UNCHECKED_CAST")
                val c = delegate as Comparator<SportsLeague>
                val primary = c.compare(o1 as SportsLeague, o2 as SportsLeague)
                // Ties are broken by the league name with case-sensitive natural ordering.
                if (primary != 0) primary else compareValues(o1.name, o2.name)
            }
            25 -> {
                @Suppress("UNCHECKED_CAST")
                val c = delegate as Comparator<SportsEvent>
                val primary = c.compare(o1 as SportsEvent, o2 as SportsEvent)
                // The start key uses startUnix if present. Otherwise it is SportsText.utcStart for
                // the event's date with the time 23:59:59. If that is null too, the key is
                // Long.MAX_VALUE, so the event goes last among ties.
                if (primary != 0) primary else compareValues(
                    o1.startUnix ?: SportsText.utcStart(
                        null,
                        o1.date,
                        "23:59:59"
                    ) ?: Long.MAX_VALUE,
                    o2.startUnix ?: SportsText.utcStart(null, o2.date, "23:59:59")
                        ?: Long.MAX_VALUE
                )
            }
            26 -> {
                @Suppress("UNCHECKED_CAST")
                val c = delegate as Comparator<SportsEvent>
                val primary = c.compare(o1 as SportsEvent, o2 as SportsEvent)
                // Ties are broken by the event title in natural order.
                if (primary != 0) primary else compareValues(o1.title, o2.title)
            }
            27 -> {
                // Entries contained in the set come first.
                @Suppress("UNCHECKED_CAST")
                val d = delegate as HashSet<String?>
                // Negation turns membership into false, and false sorts before true. A set {"a"}
                // therefore places "a" before "b", and two members or two non-members tie.
                compareValues(!d.contains(o1 as String), !d.contains(o2 as String))
            }
            28 -> {
                @Suppress("UNCHECKED_CAST")
                val cmp = delegate as Comparator<String>
                val primary = cmp.compare(o1 as String, o2 as String)
                // The fallback is String's natural order, which is case-sensitive: "B" sorts
                // before "a" because uppercase letters have lower code points.
                if (primary != 0) primary else compareValues(o1, o2)
            }
            else -> {
                @Suppress("UNCHECKED_CAST")
                val c = delegate as Comparator<SportsEvent>
                // Every unrecognised mode lands here and gets the same start-time tie-break as
                // mode 25.
                val primary = c.compare(o1 as SportsEvent, o2 as SportsEvent)
                if (primary != 0) primary else compareValues(
                    o1.startUnix ?: SportsText.utcStart(
                        null,
                        o1.date,
                        "23:59:59"
                    ) ?: Long.MAX_VALUE,
                    o2.startUnix ?: SportsText.utcStart(null, o2.date, "23:59:59")
                        ?: Long.MAX_VALUE
                )
            }
        }
    }
}
