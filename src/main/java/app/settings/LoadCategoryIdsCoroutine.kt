/*
 * Builds the set of category ids for a profile's playlist; the coroutine scope it receives is
 * never used. Categories in the catalogue cache come first, and the cached channel map is only a
 * fallback. The result always passes through the group store's merge before ids are collected.
 */
package app.settings

import kotlinx.coroutines.CoroutineScope
import tv.mitalin.iptv.data.CatalogueCache
import tv.mitalin.iptv.data.ChannelCache
import tv.mitalin.iptv.data.GroupSettingsStore
import tv.mitalin.iptv.data.model.Category
import tv.mitalin.iptv.ui.home.TvHomeActivity

internal class LoadCategoryIdsCoroutine(
    val activity: TvHomeActivity,
    val profile: GroupRef,
    val categoryRepo: GroupSettingsStore
) : suspend (CoroutineScope) -> Set<String> {
    override suspend fun invoke(scope: CoroutineScope): Set<String> {
        val cache = CatalogueCache(activity.applicationContext)
        var cached = cache.getCategories(profile.playlistId).orEmpty()
        if (cached.isEmpty()) {
            // LinkedHashSet keeps the order of the channel map's keys.
            val ids = LinkedHashSet<String>()
            // Without cached categories, the categories of the cached channel list are used.
            ChannelCache.getInstance(activity).getCachedChannelMap(profile.playlistId)?.keys?.let { ids.addAll(it) }
            // Each key becomes a category whose id and name are both that key.
            cached = ids.map { Category(it, it) }
        }
        // If neither cache has data, an empty list still goes to the merge.
        return categoryRepo.mergeCategories(profile.playlistId, cached).map { it.categoryId }.toSet()
    }
}
