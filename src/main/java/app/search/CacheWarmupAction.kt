/*
 * Suspends until SearchActivity.awaitEpgGuideState returns, passing it the shared database
 * instance and this activity.
 */
package app.search

import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.ui.search.SearchActivity

internal class CacheWarmupAction(
    private val activity: SearchActivity,
) {
    suspend fun run() {
        SearchActivity.awaitEpgGuideState(AppDatabase.getInstance(activity), activity)
    }
}
