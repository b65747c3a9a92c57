package app.addon.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.addon.StremioClient
import tv.mitalin.iptv.ui.addon.AddonsBrowseActivity

/**
 * Re-fetches the manifest of every URL in [urls] and updates the cached copy.
 * If the home catalog list of any addon changed, the catalog rows are reloaded
 * on the main thread.
 */
internal class ManifestRefresher(
    private val urls: List<String>,
    private val activity: AddonsBrowseActivity,
) {
    suspend fun run() {
        var anyChanged = false
        for (url in urls) {
            // A failed fetch leaves the cached manifest in place.
            val freshManifest = try {
                StremioClient.fetchManifest(url)
            } catch (e: Throwable) {
                null
            }

            val oldManifest = activity.store.cachedManifest(url)

            // Don't replace a cached manifest that has home catalogs with one that has none.
            if (freshManifest != null && (oldManifest == null ||
                    freshManifest.homeCatalogs.size >= oldManifest.homeCatalogs.size ||
                    freshManifest.homeCatalogs.isNotEmpty())
            ) {
                // Catalogs are compared by type, id and name in list order, so a rename or reorder
                // counts as a change. With no old manifest this is null and always differs from
                // the new list.
                val oldCatalogIds = oldManifest?.homeCatalogs?.map { "${it.type}:${it.id}:${it.name}" }
                val newCatalogIds = freshManifest.homeCatalogs.map { "${it.type}:${it.id}:${it.name}" }

                activity.store.cacheManifest(url, freshManifest)

                if (oldCatalogIds != newCatalogIds) anyChanged = true
            }
        }

        // Rows are reloaded only when some addon's home catalog list changed, not merely because a
        // manifest was refetched.
        if (!anyChanged) return

        // The refresher is launched on an IO dispatcher, so the row reload must switch to the main
        // thread to touch the UI.
        withContext(Dispatchers.Main) {
            activity.reloadRows()
        }
    }
}
