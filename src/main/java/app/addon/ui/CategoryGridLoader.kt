/*
 * Loads one catalog category into the category grid. It resolves previews off the main thread,
 * fills missing posters, filters by parental rules and release state, swaps in custom posters and
 * marks watched titles. Results are cached per category key before the views are touched. The grid
 * is updated only if the same category is still open and the activity is alive, and then scroll
 * and focus return to the first tile.
 */
package app.addon.ui

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.addon.AddonCollectionFolder
import tv.mitalin.iptv.addon.AddonUrlRules
import tv.mitalin.iptv.addon.CollectionFolderMatcher
import tv.mitalin.iptv.addon.CustomPosterResolver
import tv.mitalin.iptv.data.ParentalControl
import tv.mitalin.iptv.ui.addon.AddonsBrowseActivity

/** Loads one catalog category for the category-grid view and caches its items. */
internal suspend fun AddonsBrowseActivity.loadCategoryGrid(
    folder: AddonCollectionFolder, folderName: String, categoryKey: String,
) {
    val previews = withContext(Dispatchers.IO) { folder.resolveMetaPreviews(categoryKey) }
    // An empty result is diagnosed rather than cached, so neither map gets an entry for this key.
    if (previews.isEmpty()) {
        // Name the step that failed instead of showing an empty category.
        @Suppress("UNCHECKED_CAST")
        val premium = withContext(
            Dispatchers.IO,
            PremiumStatusCheck(this, null) as suspend kotlinx.coroutines.CoroutineScope.() -> Boolean
        )
        val reason = CollectionFolderMatcher.diagnoseUnresolvedFolder(folder, 0, 0, premium)
        // The suspend calls above can outlast the user's choice, so the header is written only if
        // this category is still the open one.
        if (categoryOpen && categoryRowKey == categoryKey && !isFinishing && !isDestroyed) {
            textCategoryGridHeader.text = "$folderName ($reason)"
            // The header is only shown on non-TV devices.
            val uiModeManager = getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
            if (uiModeManager?.currentModeType != Configuration.UI_MODE_TYPE_TELEVISION) {
                val pm = packageManager
                if (!pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) &&
                    !pm.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
                ) {
                    textCategoryGridHeader.visibility = View.VISIBLE
                }
            }
        }
        return
    }
    entriesByKey[categoryKey] = previews
    val prepared = withContext(Dispatchers.IO) { fetchMissingPosters(previews, 20) }
    val parental = ParentalControl(this)
    val items = prepared.mapNotNull { preview ->
        // Parental filters.
        val allowed = parental.activePolicy().permits(
            if (preview.type == "series") "series" else "vod",
        ) && parental.isRatingAllowed(preview.classification)
        // Only type "series" is checked as series, and every other type falls under the "vod"
        // policy; the policy and the rating must both allow the title.
        if (!allowed) return@mapNotNull null
        // Hide unreleased titles when the layout asks for it.
        if (layout.hideUnreleasedContent && AddonsBrowseActivity.isUnreleased(preview)) return@mapNotNull null
        // Watched and rating lookups use this key, e.g. type "movie" and id "tt123" give
        // "addon_movie_tt123".
        val id = "addon_${preview.type}_${preview.id}"
        // A custom poster pattern replaces the addon's posters, except rotating ones.
        val poster = if (layout.customPosterUrlPattern.isNotBlank() &&
            preview.poster?.let { AddonUrlRules.isRotatingPosterUrl(it) } != true
        ) {
            // Only ids starting with "tt" are passed as IMDb ids; any other id passes null.
            val imdb = preview.id.takeIf { it.startsWith("tt") }
            CustomPosterResolver.resolve(layout.customPosterUrlPattern, imdb, preview.type, preview.name)
                ?: preview.poster
        } else preview.poster
        CatalogItem(
            preview = preview.copy(poster = poster),
            watched = id in watchedIds,
            ratingOverride = extraMap[id],
        )
    }
    // Stored before the staleness check, so the filtered list is cached even when the grid no
    // longer shows this category.
    itemsByKey[categoryKey] = items
    if (!categoryOpen || categoryRowKey != categoryKey || isFinishing || isDestroyed) return
    textCategoryGridHeader.text = if (items.isEmpty()) "$folderName (Empty)" else folderName
    val uiModeManager = getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
    if (uiModeManager?.currentModeType != Configuration.UI_MODE_TYPE_TELEVISION) {
        val pm = packageManager
        if (!pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) &&
            !pm.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
        ) {
            textCategoryGridHeader.visibility =
                if (items.isEmpty()) View.VISIBLE else View.GONE
        }
    }
    categoryGridAdapter.setItems(items)
    // Reset scroll + focus to the first tile.
    (recyclerCategoryGrid.layoutManager as? GridLayoutManager)?.scrollToPositionWithOffset(0, 0)
    // Focus is requested after layout, since the first view holder may not exist until the new
    // items are bound.
    recyclerCategoryGrid.post {
        recyclerCategoryGrid.findViewHolderForAdapterPosition(0)?.itemView?.requestFocus()
    }
}
