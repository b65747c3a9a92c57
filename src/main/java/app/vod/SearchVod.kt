/*
 * Shows local search results at once, then may widen them with ids from a meta lookup, showing the
 * second result only if it differs.
 */
package app.vod

import kotlinx.coroutines.withTimeoutOrNull
import tv.mitalin.iptv.data.queryOrFetch
import tv.mitalin.iptv.ui.vod.VodSearchActivity

internal suspend fun VodSearchActivity.searchVod(query: String, apiKey: Long?, localOnly: Boolean) {
    val localEntries = searchService.queryOrFetch(query, apiKey)
    VodSearchActivity.applySearchResults(this, query, apiKey, localEntries)
    // Extra matches are only looked up for full searches of at least three characters.
    if (localOnly || query.length < 3) return
    // The lookup is capped at 2.5 seconds; a timeout counts as no ids, so the local results stay.
    val baseIds = withTimeoutOrNull(2500L) {
        MetaLookup.fetchRawSingle(query)
    } ?: emptySet<String>()
    if (baseIds.isEmpty()) return
    val baseEntries = searchService.queryOrFetch(query, apiKey, baseIds)
    if (baseEntries === localEntries || baseEntries == localEntries) return
    VodSearchActivity.applySearchResults(this, query, apiKey, baseEntries)
}
