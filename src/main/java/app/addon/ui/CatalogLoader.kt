package app.addon.ui

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import tv.mitalin.iptv.ui.addon.AddonsBrowseActivity

/**
 * Loads all addon catalogs. On the first load that isn't forced, it also fetches
 * missing manifests (waiting up to 3 seconds) and refreshes the cached ones in
 * the background.
 */
internal class CatalogLoader(
    private val forceRefresh: Boolean,
    private val activity: AddonsBrowseActivity,
) {
    suspend fun run() = coroutineScope {
        // isLoadingPage is set after the first pass, so the manifest fetch and background refresh
        // run once. A forced refresh always skips them.
        if (!forceRefresh && !activity.isLoadingPage) {
            val addonStore = activity.store

            val allAddonUrls = addonStore.visibleUrls().filter { addonStore.isEnabled(it) }

            // Fetch manifests that aren't cached yet, but don't wait longer than 3 seconds.
            val missingManifestUrls = allAddonUrls.filter { addonStore.cachedManifest(it) == null }
            if (missingManifestUrls.isNotEmpty()) {
                // On timeout the fetch is cancelled and loading goes on with whatever manifests
                // are cached.
                withTimeoutOrNull(3000L) {
                    AddonRowsLoader(ArrayList(missingManifestUrls), activity).load()
                }
            }

            // Refresh cached manifests in the background.
            val cachedUrls = allAddonUrls.filter { addonStore.cachedManifest(it) != null }
            if (cachedUrls.isNotEmpty()) {
                // Runs in the activity's scope, so run() does not wait for it and it stops when
                // the activity is destroyed.
                activity.lifecycleScope.launch(Dispatchers.IO) {
                    ManifestRefresher(cachedUrls, activity).run()
                }
            }
            activity.isLoadingPage = true
        }

        activity.repository.allCatalogs()
    }
}
