/*
 * Launches one manifest fetch per addon id in the given scope so the fetches run concurrently, and
 * suspends until every launched job has finished.
 */
package app.addon.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import tv.mitalin.iptv.ui.addon.AddonsBrowseActivity

class ManifestBatchFetcher(
    private val addonIds: ArrayList<String>,
    private val activity: AddonsBrowseActivity,
) {
    suspend fun fetchAll(scope: CoroutineScope) {
        val jobs = addonIds.map { manifestId -> scope.launch { AddonManifestCacher(activity, manifestId).fetch() } }
        jobs.joinAll()
    }
}
