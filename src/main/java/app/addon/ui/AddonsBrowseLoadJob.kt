package app.addon.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref.BooleanRef
import tv.mitalin.iptv.addon.AddonRepository
import tv.mitalin.iptv.ui.addon.AddonsBrowseActivity

/**
 * Computes catalog rows off the main thread via [CatalogRowsCacheLoader]; if anything
 * changed and the activity is still alive, reloads the rows.
 */
class AddonsBrowseLoadJob(
    val addons: ArrayList<Any?>,
    val activity: AddonsBrowseActivity,
) {
    suspend fun run() {
        // Written by the loader inside the IO block and read only after withContext returns.
        val changed = BooleanRef()
        withContext(Dispatchers.IO) {
            CatalogRowsCacheLoader(ArrayList(addons.filterIsInstance<AddonRepository.CatalogueEntry>()), activity, changed).run()
        }
        // Both checks are needed: the activity may be finishing but not yet destroyed, or
        // destroyed.
        if (changed.element && !activity.isFinishing && !activity.isDestroyed) {
            activity.reloadRowsWithDefaults(false)
        }
    }
}
