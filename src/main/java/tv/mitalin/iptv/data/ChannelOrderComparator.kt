/*
 * Sorts channel and logo candidates, action strings, or resume keys, depending on an integer kind.
 * Most kinds chain onto a delegate comparator and add a tie-breaker only when the delegate returns
 * 0. This lets several comparators be stacked. The delegate's runtime type must match the kind,
 * and the compared items must match the cast each branch makes; a mismatch throws
 * ClassCastException.
 */
package tv.mitalin.iptv.data

import android.content.Context
import java.util.Locale

class ChannelOrderComparator(private val kind: Int, private val delegate: Any) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        return when (kind) {
            // On a tie, candidates with isOtherPlaylist set rank 0 and sort before those from the
            // current playlist. Kind 2 does the same.
            0 -> {
                val lastA = (delegate as SortComparator).compare(a, b)
                if (lastA == 0) {
                    val rankA = if ((a as LogoCandidate).isOtherPlaylist) 0 else 1
                    val rankB = if ((b as LogoCandidate).isOtherPlaylist) 0 else 1
                    compareValues(rankA, rankB)
                } else lastA
            }
            // On a tie, candidates are ordered by channel name lowercased with Locale.ROOT, so the
            // result does not depend on the device locale. Kind 3 does the same.
            1 -> {
                val cmp = (delegate as ChannelOrderComparator).compare(a, b)
                if (cmp == 0) {
                    compareValues(
                        (a as LogoCandidate).channelName.lowercase(Locale.ROOT),
                        (b as LogoCandidate).channelName.lowercase(Locale.ROOT)
                    )
                } else cmp
            }
            2 -> {
                val cmp = (delegate as SortComparator).compare(a, b)
                if (cmp == 0) {
                    val groupA = if ((a as LogoCandidate).isOtherPlaylist) 0 else 1
                    val groupB = if ((b as LogoCandidate).isOtherPlaylist) 0 else 1
                    compareValues(groupA, groupB)
                } else cmp
            }
            3 -> {
                val cmp = (delegate as ChannelOrderComparator).compare(a, b)
                if (cmp == 0) {
                    compareValues(
                        (a as LogoCandidate).channelName.lowercase(Locale.ROOT),
                        (b as LogoCandidate).channelName.lowercase(Locale.ROOT)
                    )
                } else cmp
            }
            // On a tie, external candidates are ordered by lowercased displayName. Kind 5 does the
            // same.
            4 -> {
                val cmp = (delegate as SortComparator).compare(a, b)
                if (cmp == 0) {
                    compareValues(
                        (a as ExternalLogoCandidate).displayName.lowercase(Locale.ROOT),
                        (b as ExternalLogoCandidate).displayName.lowercase(Locale.ROOT)
                    )
                } else cmp
            }
            5 -> {
                val cmp = (delegate as SortComparator).compare(a, b)
                if (cmp == 0) {
                    compareValues(
                        (a as ExternalLogoCandidate).displayName.lowercase(Locale.ROOT),
                        (b as ExternalLogoCandidate).displayName.lowercase(Locale.ROOT)
                    )
                } else cmp
            }
            // Strings are ordered by the index of their first case-insensitive match in the
            // delegate list, and unmatched strings go last. With list ["play","record"], "RECORD"
            // gets 1 and "stop" gets Int.MAX_VALUE, so "RECORD" sorts first.
            6 -> {
                val action = a as String
                val list = delegate as List<*>
                val indexA = list.indexOfFirst { (it as String).equals(action, ignoreCase = true) }
                val other = b as String
                compareValues(
                    if (indexA >= 0) indexA else Int.MAX_VALUE,
                    list.indexOfFirst { (it as String).equals(other, ignoreCase = true) }.let { if (it >= 0) it else Int.MAX_VALUE }
                )
            }
            else -> {
                val gson = ContentRepository.gson
                val context = delegate as Context
                // Keys without a resume reference count as savedAt 0. Ascending order therefore
                // puts them before any saved entry.
                val timeA = ChannelHelper.resumeReferenceFor(context, a as String)?.savedAt ?: 0L
                val timeB = ChannelHelper.resumeReferenceFor(context, b as String)?.savedAt ?: 0L
                compareValues(timeA, timeB)
            }
        }
    }
}
