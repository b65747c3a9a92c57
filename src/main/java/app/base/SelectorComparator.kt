/*
 * Picks a comparison strategy by kind: a list of selectors, a name-and-id comparison under a
 * Collator, or a supplied two-argument function.
 */
package app.base

import java.text.Collator
import tv.mitalin.iptv.addon.LibraryQuery
import tv.mitalin.iptv.data.db.AddonLibraryEntity

@Suppress("UNCHECKED_CAST")
class SelectorComparator(
    private val kind: Int,
    private val source: Any?,
) : Comparator<Any?> {
    override fun compare(left: Any?, right: Any?): Int = when (kind) {
        // Selectors are tried in order. The first non-zero result wins, so with name then id,
        // equal names are decided by id. If every selector ties, the result is 0.
        0 -> (source as Array<(Any?) -> Comparable<*>?>).firstNotNullOfOrNull { selector ->
            compareValues(selector(left), selector(right)).takeIf { comparison -> comparison != 0 }
        } ?: 0
        1 -> LibraryQuery.compareByNameAndId(source as Collator, left as AddonLibraryEntity, right as AddonLibraryEntity)
        2 -> (source as (Any?, Any?) -> Int)(left, right)
        3 -> (source as (Any?, Any?) -> Int)(left, right)
        else -> (source as (Any?, Any?) -> Int)(left, right)
    }
}
