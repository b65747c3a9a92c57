package tv.mitalin.iptv.data.sports

/** Sequences the guide-search passes; the caller's [collect] callback gathers the data for each pass. */
internal object SportsBroadcastSearch {
    suspend fun run(
        windowStart: Long,
        windowEnd: Long,
        daySeconds: Long,
        hints: List<String>,
        variants: List<String>,
        sourceKnown: Boolean,
        hintsOnly: Boolean = false,
        known: () -> Boolean,
        coverage: (() -> Boolean)? = null,
        rescan: (suspend () -> List<String>?)? = null,
        accept: Boolean = true,
        wanted: () -> Boolean = { true },
        collect: suspend (Long, Long, Boolean, List<String>) -> Unit
    ): Boolean {
        // Searches start three hours before the window.
        collect(windowStart - 10800L, windowEnd, false, hints)
        if (!wanted()) return false
        if (hintsOnly && !sourceKnown) return false
        // With the source unknown, full coverage ends the search before the variant and wider
        // passes whenever variants or a rescan exist.
        if (!sourceKnown && (variants.isNotEmpty() || rescan != null) && coverage?.invoke() == true) return false
        // A null rescan result falls back to the given variants.
        val searchVariants = rescan?.invoke() ?: variants
        if (!wanted()) return false
        if (searchVariants.isNotEmpty()) collect(windowStart - 10800L, windowEnd, false, searchVariants)
        if (!wanted()) return false
        val terms = hints + searchVariants
        // Wider pass: from 27 hours before the window to 12 hours past the day.
        if (!known()) collect(windowStart - 97200L, daySeconds + 43200L, false, terms)
        if (!wanted()) return false
        // The final pass ignores the window and runs only for a known source.
        if (sourceKnown) collect(0L, 0L, true, terms)
        return accept
    }
}
