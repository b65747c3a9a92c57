/*
 * Filters VOD streams one call at a time into a paged result list, using counters and lists shared
 * with the caller so state carries across calls. Each call drops the stream if the page is full or
 * its category is outside the catalog. When a query is given, it then tests the stream against the
 * query by genre. Matches advance the added counter and are kept once past the offset. Non-matches
 * with no resolved genre advance the skipped counter and may fill a spare list.
 */
package tv.mitalin.iptv.data

import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.addon.AddonRepository
import tv.mitalin.iptv.data.model.VodStream
import app.vod.MetaLookup

class CatalogStreamFilter(
    val items: ArrayList<VodStream>,
    val limit: Int,
    val catalog: AddonRepository.DiscoverCatalog,
    val query: String?,
    val categoryNames: Map<String, String?>,
    val knownTitles: Set<String>,
    val addedCount: Ref.IntRef,
    val offset: Int,
    val skippedCount: Ref.IntRef,
    val spareStreams: ArrayList<VodStream>,
    val searchOptions: ItemCacheRepository,
    val sessionId: Long,
    val seenKeys: Set<String>
) : Lambda<Unit>(1), (VodStream) -> Unit {

    override fun invoke(stream: VodStream) {
        // Returning before any counting means neither counter grows once the page is full.
        if (items.size >= limit) return

        val streamCategoryId = stream.categoryId
        // The catalog id "__all__" accepts streams from every category.
        val matchesCategory = catalog.catalogId == "__all__" || streamCategoryId == catalog.catalogId

        if (!matchesCategory) return

        val localGenre = if (query.isNullOrBlank()) {
            null
        } else {
            CatalogMetaLoader.resolveVodGenre(searchOptions, sessionId, seenKeys, stream)
        }

        val shouldSkip = if (query.isNullOrBlank()) {
            false
        } else {
            !MetaLookup.matchesGenre("movie", stream.name, localGenre, categoryNames[streamCategoryId], query, knownTitles)
        }

        // A failed match whose genre was resolved is dropped without counting, so only failures
        // with a null genre reach the spare pool.
        val isSkippedByMatch = shouldSkip && localGenre != null

        if (shouldSkip) {
            if (!isSkippedByMatch) {
                val currentSkipped = skippedCount.element
                skippedCount.element = currentSkipped + 1
                // With offset 10 and a skipped count of 12 before this stream, it is kept as a
                // spare if fewer than 20 are held.
                if (currentSkipped >= offset && spareStreams.size < 20) {
                    spareStreams.add(stream)
                }
            }
        } else {
            val currentAdded = addedCount.element
            addedCount.element = currentAdded + 1
            // With offset 20, the first 20 matches (counts 0 to 19) only advance the counter, and
            // the 21st is the first added.
            if (currentAdded >= offset) {
                items.add(stream)
            }
        }
    }
}
