/*
 * Runs resumeMetaUpdater for every resume item concurrently and waits for all of them. The
 * constructor fields map onto differently named parameters: callback is the Semaphore passed as
 * scope, flag is forceRefresh, query is addonId, remaining is attemptCounter and failed is
 * inFlight. Every child shares the same semaphore and atomic counters, so how much work runs at
 * once and how progress is tracked are left to resumeMetaUpdater.
 */
package app.addon.ui

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import tv.mitalin.iptv.data.db.ResumeDao
import tv.mitalin.iptv.ui.addon.AddonsBrowseActivity

class ResumeMetaBatchUpdater(
    val items: List<ResumeItem>,
    val callback: Semaphore,
    val flag: Boolean,
    val activity: AddonsBrowseActivity,
    val dao: ResumeDao,
    val query: String,
    val remaining: AtomicInteger,
    val failed: AtomicBoolean,
) {
    /**
     * Inside coroutineScope a failure in one async child cancels the others, and awaitAll rethrows
     * it. Otherwise run returns the results in the same order as items.
     */
    suspend fun run() = coroutineScope {
        items.map {
                async {
                    resumeMetaUpdater(
                        scope = callback,
                        item = it,
                        forceRefresh = flag,
                        activity = activity,
                        resumeDao = dao,
                        addonId = query,
                        attemptCounter = remaining,
                        inFlight = failed,
                    )
                }
            }
            .awaitAll()
    }
}
