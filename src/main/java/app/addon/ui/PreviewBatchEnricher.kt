/*
 * Enriches every preview concurrently in the receiving scope, one async per item. Results come
 * back in input order and may hold nulls; the first failed enrichment makes awaitAll throw.
 */
package app.addon.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import tv.mitalin.iptv.addon.MetaPreview
import tv.mitalin.iptv.ui.addon.AddonsBrowseActivity

suspend fun CoroutineScope.previewBatchEnricher(
    previews: List<MetaPreview>,
    activity: AddonsBrowseActivity
): List<MetaPreview?> {
    return previews.map { preview ->
        async {
            activity.previewEnricher(preview)
        }
    }.awaitAll()
}
