/*
 * Fetches manifests for a list of add-on strings in one suspend call, inside its own coroutine
 * scope.
 */
package app.addon.ui

import java.util.ArrayList
import kotlinx.coroutines.coroutineScope
import tv.mitalin.iptv.ui.addon.AddonsBrowseActivity

class AddonRowsLoader(private val rows: ArrayList<String>, private val activity: AddonsBrowseActivity) {
    suspend fun load() = coroutineScope { ManifestBatchFetcher(rows, activity).fetchAll(this) }
}
