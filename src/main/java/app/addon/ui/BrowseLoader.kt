/*
 * Runs a batch update of resume metadata over the given addons and then decides whether to refresh
 * the activity on the main thread. A four-permit semaphore, a counter and a flag are shared with
 * the updater, which fills in the counter and flag as it runs.
 */
package app.addon.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.db.ResumeDao
import tv.mitalin.iptv.ui.addon.AddonsBrowseActivity
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

internal class BrowseLoader(
    private val addons: List<ResumeItem>,
    private val refresh: Boolean,
    private val activity: AddonsBrowseActivity,
    private val dao: ResumeDao,
    private val type: String,
) {
    suspend fun load() {
        val semaphore = Semaphore(4)
        val atomicInt = AtomicInteger(0)
        val atomicBool = AtomicBoolean(false)
        ResumeMetaBatchUpdater(this.addons, semaphore, this.refresh, this.activity, this.dao, this.type, atomicInt, atomicBool).run()
        // Refresh only if something was counted, and either the flag stayed false or the count is
        // above 3. For example, a count of 2 with the flag set skips the refresh, while a count of
        // 4 refreshes.
        if (atomicInt.get() > 0 && (!atomicBool.get() || atomicInt.get() > 3)) {

            val updateJob = ActivityUpdateJob(activity, null)

            @Suppress("UNCHECKED_CAST")
            withContext(
                Dispatchers.Main,
                updateJob as suspend CoroutineScope.() -> Unit,
            )
        }
    }
}
