package app.search

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.ui.search.SearchActivity

/**
 * Loads the recent searches into the activity.
 */
class LoadSearchHistoryCoroutine(
    private val activity: SearchActivity,
) {
    
    suspend fun run() {
        val historyDao = AppDatabase.getInstance(activity).searchHistoryDao()
        // The database is read on IO. The assignment below runs back on the caller's dispatcher.
        val history = withContext(Dispatchers.IO) {
            RecentSearchesCoroutine(historyDao).run()
        }
        // This is set before scheduling, so the empty search sees the fresh history.
        activity.recentSearchHistory = history
        // Refresh suggestions if user has not typed yet
        if (activity.searchInput.text.isNullOrBlank()) {
            activity.scheduleSearch("")
        }
    }
}
