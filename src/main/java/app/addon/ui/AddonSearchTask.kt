/*
 * Runs one search: sets a status, loads results on the IO dispatcher, splits them into a series
 * row and a movie row for homeAdapter, then reports the count. Views are touched before and after
 * the IO switch, so the calling coroutine must run on the main thread.
 */
package app.addon.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.R
import tv.mitalin.iptv.ui.addon.AddonSearchActivity

/** Body of the search coroutine. */
internal suspend fun AddonSearchActivity.addonSearchTask(query: String) {
    textStatus.text = "Searching\u2026"
    val results = withContext(Dispatchers.IO) {
        addonSearchLoader(query)
    }
    // Stops without touching any view if the activity closed while the load ran.
    if (isFinishing || isDestroyed) return
    val seriesItems = results.filter { AddonSearchActivity.isSeriesType(it.type) }.map { CatalogItem(it) }
    val movieItems  = results.filter { !AddonSearchActivity.isSeriesType(it.type) }.map { CatalogItem(it) }
    // A group with no items gets no row, so zero results yield an empty row list.
    val rows = buildList {
        if (seriesItems.isNotEmpty()) add(BrowseRow("search_series", getString(R.string.home_section_series), seriesItems))
        if (movieItems.isNotEmpty())  add(BrowseRow("search_movies", getString(R.string.home_section_movies), movieItems))
    }
    homeAdapter.updateRows(rows)
    textStatus.text = if (results.isEmpty()) getString(R.string.addon_detail_no_streams)
                      else getString(R.string.addon_search_results) + "  (${results.size})"
    // Move focus to the result rows unless the search input already holds it.
    if (!searchInput.hasFocus() && rows.isNotEmpty())
        recycler.post { homeAdapter.requestInitialFocus() }
}
