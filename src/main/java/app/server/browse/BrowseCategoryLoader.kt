package app.server.browse

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.server.MediaServerConfig
import tv.mitalin.iptv.server.getLibraryItems
import tv.mitalin.iptv.server.ServerType
import tv.mitalin.iptv.ui.server.ServersBrowseActivity

/**
 * Loads a single page of category-grid items and appends it to the category grid.
 */
class BrowseCategoryLoader(
    private val activity: ServersBrowseActivity,
    private val config: MediaServerConfig,
    private val genreId: String,
    private val contentType: String,
    private val startOffset: Int,
) {

    /**
     * Fetches one page of up to 60 items starting at startOffset. Jellyfin and Emby use one
     * client, Plex uses another, and any other server type yields an empty page.
     */
    suspend fun load() {
                val rawPageItems = withContext(Dispatchers.IO) {
                    when (config.type) {
                        ServerType.JELLYFIN, ServerType.EMBY ->
                            activity.repo.jellyfinEmbyClient.getLibraryItems(config, genreId, contentType, startOffset, 60)
                        ServerType.PLEX ->
                            activity.repo.plexClient.getLibraryItems(config, genreId, contentType, 60, startOffset, null)
                        else -> emptyList()
                    }
                }
                // Cleared before the early returns, so the next page can be requested even when
                // this page was empty or the row was closed.
                activity.isLoading = false
                // Nothing more to do once no category row is open
                activity.selectedRowKey ?: return
                if (rawPageItems.isEmpty()) { activity.endReached = true; return }

                // For example, an offset of 60 plus a 60-item page becomes 120, even if only 55
                // items were new.
                val totalFetched = activity.offset + rawPageItems.size  // track raw fetched offset
                activity.offset = totalFetched
                // A short page means the server has nothing further.
                if (rawPageItems.size < 60) activity.endReached = true  // raw < 60 = no more pages

                val adapt = activity.categoryGridAdapter
                val added = adapt.addUniqueItems(rawPageItems)  // number of newly added items
                if (added > 0) {
                    // Prefer the row's reported totalCount, but never below the loaded item count
                    val serverTotal = activity.selectedRowKey?.let { activity.rowsByKey[it] }?.totalCount ?: adapt.items.size
                    // For example, if the row reports 100 but 120 items are loaded, the header
                    // shows 120.
                    val effectiveTotal = maxOf(serverTotal, adapt.items.size)
                    activity.textCategoryGridHeader.text = "${activity.categoryTitle}  ·  ${activity.pageIndex + 1} / $effectiveTotal"
    }
    }
}
