package app.addon.ui

import kotlinx.coroutines.CoroutineScope
import tv.mitalin.iptv.addon.MetaPreview
import tv.mitalin.iptv.ui.addon.AddonsBrowseActivity

class MissingPosterFetcher(
    val items: List<*>,
    val activity: AddonsBrowseActivity,
) {
    /**
     * Hands these items to the activity's poster fetch, passing 20 with them.
     */
    suspend operator fun invoke(scope: CoroutineScope) = activity.fetchMissingPosters(items.filterIsInstance<MetaPreview>(), 20)
}
