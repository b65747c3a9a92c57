/*
 * Loads one page from every source in parallel on the IO dispatcher and merges the results into a
 * single list without duplicates. Each source gets its own CatalogPageLoader, and all of them
 * share one four-permit semaphore.
 */
package app.addon.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore
import tv.mitalin.iptv.addon.MetaPreview
import tv.mitalin.iptv.ui.addon.AddonsBrowseActivity

internal class AddonsLoadBlock(
    private val sources: List<TraktListSpec>,
    private val limit: Int,
    private val activity: AddonsBrowseActivity
) {
    suspend fun load(scope: CoroutineScope): List<MetaPreview> {
        // Shared by every loader below, so at most four fetches run at once and any further source
        // waits for a permit.
        val itemCallback = Semaphore(4)
        val deferred = this.sources.map { source ->
            scope.async(Dispatchers.IO) {
                CatalogPageLoader(
                    throttle = itemCallback,
                    catalogSource = source,
                    offset = this@AddonsLoadBlock.limit,
                    browseActivity = this@AddonsLoadBlock.activity
                ).load()
            }
        }.awaitAll()
        val result = ArrayList<MetaPreview>()
        val seen = LinkedHashSet<String>()
        // Zero when there are no sources, so the loop is skipped and an empty list is returned.
        val maxSize = deferred.maxOfOrNull { it.size } ?: 0
        // Interleave the catalogs row by row, skipping items already seen by type and id
        for (i in 0 until maxSize) {
            for (list in deferred) {
                if (i < list.size) {
                    val meta = list[i]
                    // Example: lists [A, B] and [B, C] give A, B, then C, because the second B's
                    // key is already in the set and add returns false.
                    if (seen.add("${meta.type}_${meta.id}")) {
                        result.add(meta)
                    }
                }
            }
        }
        return result
    }
}
