/*
 * Refreshes account watch state for the browse screen, but only when a session exists. It fetches
 * remote state, starts Trakt sync for the active profile and applies the state, then reloads rows
 * if the screen is still resumed. A true fetch result clears rows, item and catalog maps and both
 * caches before a full reload. Otherwise rows reload only when no category paging job is active.
 * Cancellation is rethrown so the coroutine stops, while other failures are logged and swallowed.
 */
package app.addon.ui

import android.content.Context
import android.util.Log
import androidx.lifecycle.Lifecycle
import app.tracking.TraktSync
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException
import tv.mitalin.iptv.addon.AddonCatalogCache
import tv.mitalin.iptv.addon.AddonMetaCache
import tv.mitalin.iptv.data.AccountSessionStore
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.data.ProfileSourceOrderStore
import tv.mitalin.iptv.ui.addon.AddonsBrowseActivity

suspend fun refreshWatchState(activity: AddonsBrowseActivity) {
    val session = AccountSessionStore(activity).readSession() ?: return
    try {
        val reloadResults = AccountSyncManager.fetchWatchState(activity, session.token)
        val profile = activity.getSharedPreferences("profile_prefs", Context.MODE_PRIVATE)
            .getString("active_profile", "Default") ?: "Default"
        TraktSync.startSync(activity, profile, false)
        // This store read runs on the IO dispatcher. Its result tells applyWatchState whether the
        // profile already has a saved addon order.
        val hasAddonOrder = withContext(Dispatchers.IO) { ProfileSourceOrderStore(activity).hasStoredValue(profile, "addons") }
        AccountSyncManager.applyWatchState(activity, session.token, hasAddonOrder)

        // Only touch the UI while the screen is still in the foreground
        if (!activity.isFinishing && activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            if (reloadResults) {
                activity.isLoadingPage = false
                activity.rows = emptyList()
                activity.itemsByKey.clear()
                activity.catalogueByKey.clear()
                activity.loadedKeys.clear()
                AddonCatalogCache.clear(activity)
                AddonMetaCache.clear()
                activity.reloadRowsWithDefaults(false)
            } else {
                val pagingJob = activity.categoryLoadJob
                // A null job counts as inactive, so the reload happens.
                if (pagingJob?.isActive != true) {
                    activity.reloadRowsWithDefaults(true)
                }
            }
        }
    } catch (exc: CancellationException) {
        throw exc
    } catch (exc: Exception) {
        Log.w("AddonWatchState", "Watch-state refresh failed", exc)
    }
}
