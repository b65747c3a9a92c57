package app.search

import app.kotlin.SyncCoordinator
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.ui.search.SearchActivity

internal class CacheWarmupAction(
    private val activity: SearchActivity,
) {
    suspend fun run() {
        SyncCoordinator.awaitEpgGuideState(AppDatabase.getInstance(activity), activity)
    }
}
