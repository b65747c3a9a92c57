package app.addon.ui

import java.util.ArrayList
import tv.mitalin.iptv.ui.addon.AddonsBrowseActivity

/**
 * Hands the rows to a ManifestBatchFetcher; load must run inside a coroutine.
 */
class AddonRowsLoader(private val rows: ArrayList<*>, private val activity: AddonsBrowseActivity) {
    suspend fun load() = j1.D_2.j(ManifestBatchFetcher(rows, activity))
}
