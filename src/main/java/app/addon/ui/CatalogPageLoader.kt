/*
 * Fetches one page of items for a single source while holding a permit from the caller's
 * semaphore, so the concurrency cap covers the whole request. Addon catalogs go to StremioClient
 * with offset passed as skip, and Trakt lists are fetched by page number instead. Any exception
 * from either fetch, or a null result, becomes an empty list, so one failing source yields no
 * items rather than an error.
 */
package app.addon.ui

import app.tracking.TraktApi
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import tv.mitalin.iptv.addon.MetaPreview
import tv.mitalin.iptv.addon.StremioClient
import tv.mitalin.iptv.ui.addon.AddonsBrowseActivity

internal class CatalogPageLoader(
    private val throttle: Semaphore,
    private val catalogSource: TraktListSpec,
    private val offset: Int,
    private val browseActivity: AddonsBrowseActivity
) {
    suspend fun load(): List<MetaPreview> {
        return this.throttle.withPermit {
            runCatching {
                when (val source = this.catalogSource) {
                    is CatalogKey -> {
                        // A null or blank genre sends no extras, and the elvis turns that null
                        // branch into an empty map.
                        val extra = if (!source.genre.isNullOrBlank()) {
                            mapOf("genre" to source.genre)
                        } else {
                            null
                        } ?: emptyMap()
                        StremioClient.fetchCatalog(
                            baseUrl = source.addonUrl,
                            type = source.type,
                            catalogId = source.catalogId,
                            extras = extra,
                            skip = this.offset
                        )
                    }
                    is TraktList -> {
                        // Offset becomes a 1-based page of 50 by integer division: 0 gives page 1,
                        // 50 gives page 2, and 75 also gives page 2.
                        TraktApi.fetchPublicListItems(
                            context = this.browseActivity,
                            listId = source.traktListId,
                            type = source.mediaType,
                            page = (this.offset / 50) + 1,
                            pageSize = 50,
                            sortBy = source.sortBy,
                            sortHow = source.sortHow
                        )
                    }
                }
            }.getOrNull() ?: emptyList()
        }
    }
}
