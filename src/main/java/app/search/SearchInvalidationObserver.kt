package app.search

import androidx.room.InvalidationTracker
import tv.mitalin.iptv.ui.search.SearchActivity

/** Bumps the search sequence whenever one of the observed tables changes. */
internal class SearchInvalidationObserver(
    firstTable: String,
    vararg rest: String,
) : InvalidationTracker.Observer(firstTable, *rest) {
    /**
     * The changed table names are ignored. Any change bumps the same counter.
     */
    override fun onInvalidated(tables: Set<String>) {
        SearchActivity.searchSequence.incrementAndGet()
    }
}
