package app.search

import app.common.SearchIndexLoader
import tv.mitalin.iptv.ui.search.SearchActivity

class SearchStartupJob(
    private val activity: SearchActivity,
) {
    /**
     * Suspends until the index loader finishes and returns its result.
     */
    suspend fun run(): Any? {
        return SearchIndexLoader.loadSearchIndex(activity)
    }
}
