/*
 * Collects the ids the discover filter bar treats as finished and passes them to refreshGrid. It
 * merges two sources for the active profile: pending keys from TraktSyncCache, and local resume
 * rows with the "addon_" prefix that count as completed. The profile name is read from preferences
 * and falls back to "Default". Database and cache work runs on the caller's dispatcher; only the
 * final refreshGrid call is switched to Main.
 */
package app.addon.ui

import android.content.Context
import app.tracking.TraktSyncCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.db.AppDatabase

class ResumeIdsLoader(
    val host: DiscoverFilterBar,
) {
    suspend fun run() {
        val appCtx = host.context
        val prefs = appCtx.getSharedPreferences("profile_prefs", Context.MODE_PRIVATE)
        val profileName = prefs.getString("active_profile", "Default") ?: "Default"
        // The cache is loaded for this profile before getPendingKeys reads from it.
        TraktSyncCache.ensureLoaded(appCtx, profileName)

        // Synced IDs for the active profile
        val traktIds = TraktSyncCache.getPendingKeys(appCtx, profileName)

        val dao = AppDatabase.getInstance(appCtx).resumeDao()
        // A failing query is treated as no local history rather than aborting the refresh.
        val addonResume = runCatching { dao.getAllByPrefix("addon_") }.getOrDefault(emptyList())

        // IDs of locally completed addon items
        val completedLocalIds = addonResume
            .filter { entity ->
                when {
                    // Integer percentage: position 46000 of 50000 gives 4600000 / 50000 = 92,
                    // which counts; 45900 gives 91 and does not. The duration check avoids
                    // dividing by zero.
                    entity.durationMs > 0L && (entity.positionMs * 100 / entity.durationMs) >= 92L -> true
                    // A row with position and duration both exactly 1 is also counted as
                    // completed.
                    entity.positionMs == 1L && entity.durationMs == 1L -> true
                    else -> false
                }
            }
            .map { entity ->
                (entity.addonId ?: entity.contentId.removePrefix("addon_movie_").removePrefix("addon_series_"))
                    .let { if (it.isNullOrBlank()) null else it }
                    ?: entity.contentId.removePrefix("addon_movie_").removePrefix("addon_series_")
            }

        // The hash set drops ids found both locally and in the sync cache.
        val ids = (completedLocalIds + traktIds).toHashSet()

        // Hand the collected IDs to the filter bar on the main thread
        withContext(Dispatchers.Main) {
            refreshGrid(host, ids)
        }
    }
}
