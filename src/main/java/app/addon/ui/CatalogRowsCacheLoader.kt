package app.addon.ui

import java.util.ArrayList
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.sync.withLock
import tv.mitalin.iptv.addon.AddonCatalogCache
import tv.mitalin.iptv.addon.AddonRepository
import tv.mitalin.iptv.ui.addon.AddonsBrowseActivity

// Loads the rows for each of [entries] into [AddonCatalogCache], one entry at a
// time under the activity's lock. A failed load counts as no rows; [loadedFlag]
// is set once any entry returned rows.
class CatalogRowsCacheLoader(
    private val entries: ArrayList<AddonRepository.CatalogueEntry>, private val activity: AddonsBrowseActivity, private val loadedFlag: Ref.BooleanRef
) {
    suspend fun run() {
        for (ce in entries) {
            // The lock is taken per entry, so other lock holders can run between entries.
            activity.catalogMutex.withLock {
                // Any exception becomes an empty list, so one failing entry does not stop the
                // rest.
                val rows = runCatching { activity.repository.catalogRows(ce) }.getOrDefault(emptyList())
                // Empty results are not cached and do not set loadedFlag.
                if (rows.isNotEmpty()) {
                    AddonCatalogCache.put(activity, ce.key, rows)
                    loadedFlag.element = true
                }
            }
        }
    }
}
