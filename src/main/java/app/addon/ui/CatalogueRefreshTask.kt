/*
 * Loads one catalogue on the IO dispatcher, stores its non-empty rows in the shared map under the
 * entry key, then rebuilds the home screen through AddonsHomeLoader.refreshHome, at most once per
 * 150 ms. The startedAt ref and the map are shared with other tasks and with
 * DelayedRefreshRunnable. A delayed rebuild is only scheduled while activity.pendingRefresh is
 * null.
 */
package app.addon.ui

import android.os.SystemClock
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.addon.AddonCollection
import tv.mitalin.iptv.addon.AddonRepository
import tv.mitalin.iptv.data.ParentalControl
import tv.mitalin.iptv.data.ParentalPolicy
import tv.mitalin.iptv.ui.addon.AddonsBrowseActivity

class CatalogueRefreshTask(
    private val map: ConcurrentHashMap<String, List<CatalogItem>>,
    private val entry: AddonRepository.CatalogueEntry,
    private val activity: AddonsBrowseActivity,
    private val scope: CoroutineScope,
    private val policy: ParentalPolicy,
    private val prefs: ParentalControl,
    private val forceRefresh: Boolean,
    private val genre: String,
    private val options: Set<String>,
    private val filters: Map<String, String>,
    private val startedAt: Ref.LongRef,
    private val rowsA: List<ResumeItem>,
    private val rowsB: List<NextUpEpisode>,
    private val rowsC: List<NextUpEpisode>,
    private val rowsD: List<NextUpEpisode>,
    private val rowsE: List<AddonCollection>,
    private val rowsF: List<AddonRepository.CatalogueEntry>,
    private val fromCache: Boolean,
    private val cacheKey: String,
    private val startTime: Long
    ) {
    suspend operator fun invoke() {
        // Tasks started together queue here because the loader holds the activity's catalogue
        // mutex.
        val addons = withContext(Dispatchers.IO) { AddonCatalogueLoader(activity, entry, scope, policy, prefs, forceRefresh, genre, options, filters)() }
        // A failed or empty load changes neither the map nor the screen, so rows stored earlier
        // for this key stay.
        if (addons.isEmpty()) return
        map[entry.key] = addons
        val now = SystemClock.uptimeMillis()
        // Refresh at most every 150 ms; in between, a single delayed refresh is scheduled.
        if (now - startedAt.element >= (150L)) {
            // Cancelling first stops a queued delayed rebuild from repeating the one that runs
            // now.
            activity.cancelPendingRefresh()
            startedAt.element = now
            AddonsHomeLoader.refreshHome(activity, rowsA, rowsB, rowsC, rowsD, rowsE, rowsF, map, fromCache, cacheKey, startTime, options, filters, false)
        } else if (activity.pendingRefresh == null) {
            // The runnable holds the same map and startedAt, so rows stored by tasks ending before
            // it fires are included.
            val pr = DelayedRefreshRunnable(activity, startedAt, rowsA, rowsB, rowsC, rowsD, rowsE, rowsF, map, fromCache, cacheKey, startTime, options, filters)
            activity.pendingRefresh = pr
            // Tasks ending within the next 150 ms find pendingRefresh set and only update the map.
            activity.refreshHandler.postDelayed(pr, 150L)
            }
        }
    }
