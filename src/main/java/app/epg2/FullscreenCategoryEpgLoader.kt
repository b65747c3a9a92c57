/*
 * Prepares a category's guide rows on the Default dispatcher, then submits them to epgRowAdapter
 * with visibility and refresh callbacks tied to the same generation. If load returns null, or gen
 * no longer matches loadGeneration, nothing is submitted.
 */
package app.epg2

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.model.Category
import tv.mitalin.iptv.ui.epg.FullscreenGuideOverlay

internal suspend fun FullscreenGuideOverlay.loadCategoryEpg(
    gen: Int,
    category: Category,
    forceRefresh: Boolean,
) {
    val prepared = withContext(Dispatchers.Default) {
        FullscreenGuideCategoryLoader(this@loadCategoryEpg, category, gen).load()
    } ?: return
    // A newer category load has started in the meantime.
    if (gen != loadGeneration) return

    val categoryId = category.categoryId
    epgRowAdapter.submitChannelRows(
        prepared.rows,
        categoryId,
        { GuideVisibilityAction(gen, this).invoke() as Boolean },
        EpgRefreshAction(gen, this, prepared, categoryId, forceRefresh),
    )
}
