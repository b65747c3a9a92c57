/*
 * Suspending wrapper that returns the result of SearchActivity.loadSearchIndex for its activity.
 */
package app.search

import tv.mitalin.iptv.ui.search.SearchActivity

class SearchStartupJob(
    private val activity: SearchActivity,
) {
    suspend fun run(): Any? {
        return SearchActivity.loadSearchIndex(activity)
    }
}
