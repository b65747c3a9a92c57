/*
 * Packs several sort orders into one Comparator, chosen by kind. The ref and extra values carry
 * each order's inputs and are cast per kind, so a wrong pairing throws ClassCastException on the
 * first compare. Several kinds compare lowercased keys. The sort kinds first ask a wrapped
 * comparator and fall back to a name or pinned-league tie-break only when it returns 0. Kinds
 * without their own branch, such as SPORTS_ORDER, take the last branch, which needs ref to be
 * another OrderComparator.
 */
package app.addon.ui

import app.home.channels.ChannelSortComparator
import app.playlist.HomeViewModel
import app.ui.SportsOrderComparator
import tv.mitalin.iptv.addon.AddonSubtitle
import tv.mitalin.iptv.data.ChannelNameStore
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.model.Category
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.data.sports.SportsEvent
import tv.mitalin.iptv.data.sports.SportsPreferences
import tv.mitalin.iptv.ui.home.TvHomeActivity
import tv.mitalin.iptv.util.DisplayHelper
import java.util.Locale

class OrderComparator(val ref: Any?, val kind: Int, val extra: Any?) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int = when (kind) {
        SUBTITLE_LANG -> {
            // Prefixes the lowercased language with 0 when it matches ref, 1 when it matches
            // extra, else 2. With ref "en" and extra "de", this gives "0en" < "1de" < "2fr";
            // within a tier the order is alphabetical.
            fun rank(s: AddonSubtitle): String {
                val l = (s.baseLang ?: s.lang ?: "?").lowercase()
                @Suppress("UNCHECKED_CAST") val pref = ref as String?
                val secondary = extra as String?
                return when { pref != null && l == pref.lowercase() -> "0$l"; secondary != null && l == secondary.lowercase() -> "1$l"; else -> "2$l" }
            }
            compareValues(rank(a as AddonSubtitle), rank(b as AddonSubtitle))
        }
        // The ref map gives each key its position and extra extracts the key. Absent keys get
        // Int.MAX_VALUE and sort last.
        ADAPTED_ORDER -> @Suppress("UNCHECKED_CAST") (run { val key = extra as (Any?) -> Any?; compareValues((ref as Map<Any?,Int>)[key(a)] ?: Int.MAX_VALUE, (ref as Map<Any?,Int>)[key(b)] ?: Int.MAX_VALUE) })
        CATEGORY_KEY -> {
            // The key uses the category's own owner playlist when set, otherwise the playlist in
            // ref.
            fun k(c: Category): String = (extra as HomeViewModel).channelFilter.categoryKey(c.customOwnerPlaylistId ?: (ref as PlaylistEntity).id, c.categoryId, c.categoryName).lowercase()
            compareValues(k(a as Category), k(b as Category))
        }
        STRIPPED_NAME -> {
            @Suppress("UNCHECKED_CAST")
            fun ns(c: Channel): String = (DisplayHelper.stripAffixes(ref as ArrayList<String>, extra as ArrayList<String>, c.name).trim().toString().ifEmpty { c.name.trim() }).lowercase()
            compareValues(ns(a as Channel), ns(b as Channel))
        }
        // Ties are broken by the formatted display name, ignoring case.
        FAV_SORT -> { var r = (ref as ChannelSortComparator).compare(a as Any, b as Any); if (r == 0) { val s = a as Channel; val t = b as Channel; val v = (extra as TvHomeActivity).nameFormatter; r = compareValues(v.getName(s.playlistId, s.streamId, s.name).lowercase(), v.getName(t.playlistId, t.streamId, t.name).lowercase()) }; r }
        PLAYLIST_SORT -> { var r = (ref as ChannelSortComparator).compare(a as Any, b as Any); if (r == 0) { val activity = extra as TvHomeActivity; val s = (a as Channel); val t = (b as Channel); r = compareValues(activity.nameFormatter.getName(s.playlistId, s.streamId, s.name).lowercase(), activity.nameFormatter.getName(t.playlistId, t.streamId, t.name).lowercase()) }; r }
        CHANNEL_NAME_LOOKUP -> { val playlist = extra as PlaylistEntity; compareValues((ref as ChannelNameStore).getName(playlist.id, (a as Channel).streamId, a.name).lowercase(Locale.ROOT), ref.getName(playlist.id, (b as Channel).streamId, b.name).lowercase(Locale.ROOT)) }
        // On a tie, events whose leagueId is in the pinned set sort first.
        SPORTS_EVENT_SORT -> { var r = (ref as ChannelSortComparator).compare(a as Any, b as Any); if (r == 0) { @Suppress("UNCHECKED_CAST") val pins = extra as Set<String>; r = compareValues(if ((a as SportsEvent).leagueId in pins) 0 else 1, if ((b as SportsEvent).leagueId in pins) 0 else 1) }; r }
        SPORTS_FOLLOWING_SORT -> { var r = (ref as SportsOrderComparator).compare(a, b); if (r == 0) { val pins = extra as SportsPreferences.Following; r = compareValues(if ((a as SportsEvent).leagueId in pins.leagues) 0 else 1, if ((b as SportsEvent).leagueId in pins.leagues) 0 else 1) }; r }
        else -> { var r = (ref as OrderComparator).compare(a, b); if (r == 0) { @Suppress("UNCHECKED_CAST") val pins = extra as Set<String>; r = compareValues(if ((a as SportsEvent).leagueId in pins) 0 else 1, if ((b as SportsEvent).leagueId in pins) 0 else 1) }; r }
    }

    companion object {
        const val SUBTITLE_LANG = 0
        const val ADAPTED_ORDER = 5
        const val CATEGORY_KEY = 1
        const val STRIPPED_NAME = 2
        const val FAV_SORT = 3
        const val PLAYLIST_SORT = 4
        const val CHANNEL_NAME_LOOKUP = 6
        const val SPORTS_EVENT_SORT = 7
        const val SPORTS_FOLLOWING_SORT = 8
        const val SPORTS_ORDER = 9
    }
}
