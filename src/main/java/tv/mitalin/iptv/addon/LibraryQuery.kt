/*
 * Filters addon library entries by tab and optional genre, then sorts them in one of four orders
 * whose indices match sortLabels. genres() reads the same comma-separated genres field to build
 * the list of genre choices.
 */
package tv.mitalin.iptv.addon

import java.text.Collator
import java.util.Locale
import tv.mitalin.iptv.data.db.AddonLibraryEntity

/** Library filter/sort helpers. */
object LibraryQuery {
    /**
     * Positions map to sortIndex in apply: 0 is newest first, 1 oldest, 2 A-Z and 3 Z-A. Any other
     * index sorts newest first.
     */
    val sortLabels = listOf("Date added: newest first", "Date added: oldest first", "A-Z", "Z-A")

    fun apply(items: List<AddonLibraryEntity>, tab: String, genre: String?, sortIndex: Int): List<AddonLibraryEntity> {
        val filtered = items.filter { item ->
            val isSeries = item.type.lowercase() in listOf("series", "tv", "anime")
            // A tab other than "all" or "series" keeps only non-series items, so "movie" keeps a
            // "movie" entry and drops an "anime" one.
            val typeOk = tab == "all" || (tab == "series") == isSeries
            // "Drama, Action" matches genre "action" because each comma part is trimmed and
            // compared ignoring case.
            val genreOk = genre == null || item.genres.orEmpty().split(',').any { it.trim().equals(genre, ignoreCase = true) }
            typeOk && genreOk
        }
        // PRIMARY strength ignores case and accents, so names such as "Amelie" and "amélie" tie
        // and fall through to contentId.
        val collator = Collator.getInstance().apply { strength = Collator.PRIMARY }
        val byName = Comparator<AddonLibraryEntity> { a, b -> compareByNameAndId(collator, a, b) }
        val comparator = when (sortIndex) {
            1 -> compareBy<AddonLibraryEntity> { it.addedAtUnix }.then(byName)
            2 -> byName
            // Reversing byName also reverses the contentId tie-break.
            3 -> byName.reversed()
            else -> compareByDescending<AddonLibraryEntity> { it.addedAtUnix }.then(byName)
        }
        return filtered.sortedWith(comparator)
    }

    // Orders by name using the collator, falling back to the content id on ties.
    internal fun compareByNameAndId(collator: Collator, a: AddonLibraryEntity, b: AddonLibraryEntity): Int =
        collator.compare(a.name, b.name).takeIf { it != 0 } ?: a.contentId.compareTo(b.contentId)

    /**
     * Where genres differ only in case, the first spelling met is kept.
     */
    fun genres(items: List<AddonLibraryEntity>): List<String> =
        items.flatMap { it.genres.orEmpty().split(',') }.map { it.trim() }.filter { it.isNotEmpty() }
            .distinctBy { it.lowercase(Locale.ROOT) }.sortedWith(String.CASE_INSENSITIVE_ORDER)
}
