package app.settings

import app.playlist.CategoryCollector
import kotlinx.coroutines.CoroutineScope
import tv.mitalin.iptv.data.CatalogueCache2
import tv.mitalin.iptv.data.GroupSettingsStore
import tv.mitalin.iptv.data.model.Category
import tv.mitalin.iptv.ui.home.TvHomeActivity

/**
 * Returns the playlist's category ids after merging them with stored group settings.
 */
class LoadCategoryIdsCoroutine(
    val activity: TvHomeActivity,
    val profile: GroupRef,
    val categoryRepo: GroupSettingsStore
) : suspend (CoroutineScope) -> Set<String> {
    override suspend fun invoke(scope: CoroutineScope): Set<String> {
        val cache = CatalogueCache2(activity.applicationContext)
        var cached = cache.getCategories(profile.playlistId).orEmpty()
        if (cached.isEmpty()) {
            // Keeps first-seen order and drops repeated ids.
            val ids = LinkedHashSet<String>()
            val collector = CategoryCollector(ids, 1)
            // Without cached categories, collect them from type 0 first and fall back to type 1.
            val found = cache.collectCategories(profile.playlistId, 0, collector)
            if (!found) cache.collectCategories(profile.playlistId, 1, collector)
            // Collected ids serve as both id and name of each category.
            cached = ids.map { Category(it, it) }
        }
        return categoryRepo.mergeCategories(profile.playlistId, cached).map { it.categoryId }.toSet()
    }
}
