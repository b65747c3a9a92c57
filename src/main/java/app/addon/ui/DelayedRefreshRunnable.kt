package app.addon.ui

import android.os.SystemClock
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.addon.AddonCollection
import tv.mitalin.iptv.addon.AddonRepository
import tv.mitalin.iptv.ui.addon.AddonsBrowseActivity

/**
 * The one home refresh queued while catalogues arrive faster than every 150 ms: it rebuilds the
 * rows from everything loaded by the time it runs (the arguments of AddonsHomeLoader.refreshHome).
 */
class DelayedRefreshRunnable(
    private val activity: AddonsBrowseActivity,
    private val startedAt: Ref.LongRef,
    private val resumeItems: List<ResumeItem>,
    private val nextUp: List<NextUpEpisode>,
    private val airedNextUp: List<NextUpEpisode>,
    private val upcomingNextUp: List<NextUpEpisode>,
    private val collections: List<AddonCollection>,
    private val entries: List<AddonRepository.CatalogueEntry>,
    private val loaded: ConcurrentHashMap<String, List<CatalogItem>>,
    private val fromCache: Boolean,
    private val profileLabel: String,
    private val now: Long,
    private val watchedIds: Set<String>,
    private val extraMap: Map<String, String>,
) : Runnable {
    override fun run() {
        activity.pendingRefresh = null
        startedAt.element = SystemClock.uptimeMillis()
        AddonsHomeLoader.refreshHome(
            activity, resumeItems, nextUp, airedNextUp, upcomingNextUp, collections, entries, loaded,
            fromCache, profileLabel, now, watchedIds, extraMap, false
        )
    }
}
