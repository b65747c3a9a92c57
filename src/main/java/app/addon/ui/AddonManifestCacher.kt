/*
 * Fetches one addon manifest by id and stores it in the browse screen's cache; a thrown error or a
 * null result leaves the cache unchanged.
 */
package app.addon.ui

import tv.mitalin.iptv.addon.StremioClient
import tv.mitalin.iptv.ui.addon.AddonsBrowseActivity

class AddonManifestCacher(
    private val activity: AddonsBrowseActivity,
    private val manifestId: String,
) {
    suspend fun fetch() {
        val manifest =
            runCatching { StremioClient.fetchManifest(manifestId) }
                .getOrNull() ?: return
        activity.store.cacheManifest(manifestId, manifest)
    }
}
