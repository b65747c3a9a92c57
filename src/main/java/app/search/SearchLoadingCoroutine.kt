package app.search

import android.view.View
import tv.mitalin.iptv.ui.search.SearchActivity

/**
 * Loads the search index, showing a loading state first when nothing is cached and
 * the input is empty, then runs an empty search if the input is still empty.
 */
class SearchLoadingCoroutine(private val activity: SearchActivity) {
    
    suspend fun run() {
        // A null text counts as empty here, because of the `!= false` check.
        if (SearchActivity.cachedSearchIndex == null && activity.searchInput.text?.isBlank() != false) {
            activity.loadingIndicator?.visibility = View.VISIBLE
            activity.searchStatus.text = "Loading channel list\u2026"
        }
        activity.loadSearchIndex()
        // This is checked again after loading, since the user may have typed meanwhile.
        if (activity.searchInput.text?.toString().orEmpty().isBlank()) {
            activity.performSearch("")
        }
    }
}
