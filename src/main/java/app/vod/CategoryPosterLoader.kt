/*
 * Loads a category's series on the IO dispatcher and applies them to the browse screen only while
 * the activity's loader token still equals the given generation, so a newer request supersedes
 * older ones. A non-debounced load also moves focus or shows the empty state; a debounced one may
 * only scroll back to the top.
 */
package app.vod

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.model.Category
import tv.mitalin.iptv.ui.vod.SeriesBrowseActivity

// Loads a category's posters into the browse screen; results of a superseded request are dropped.
suspend fun loadCategoryPosters(
    debounce: Boolean,
    generation: Int,
    activity: SeriesBrowseActivity,
    category: Category,
    scrollToTop: Boolean,
    focusKey: String,
) {
    if (debounce) {
        delay(180L)
    }
    // Checked after the delay, so a quick change of category cancels this load before any IO
    // starts.
    if (generation != activity.categoryLoaderToken) {
        return
    }
    val items = withContext(Dispatchers.IO) {
        loadCategorySeries(category, activity)
    }
    // Checked again because the IO load can finish after a newer request has replaced the token.
    if (generation == activity.categoryLoaderToken) {
        activity.posterAdapter.submitList(items)
        val size = items.size
        activity.posterCount = size
        activity.textGroupName.text = category.categoryName.trim().toString()
        var position = activity.posterPosition
        // An out-of-range position resets to 1: with 10 items, position 0 or 12 becomes 1, and
        // with 0 items the label reads "1/0".
        if (1 > position || position > size) {
            position = 1
        }
        activity.posterPosition = position
        activity.setGroupCount("$position/$size")
        if (!debounce) {
            if (items.isNotEmpty()) {
                // The focus call is posted to the list view's queue rather than run directly, and
                // falls back to index 0 when the focus key has no cached entry.
                activity.recyclerPosters.post { activity.focusPoster(activity.posterCache[focusKey] ?: 0) }
                activity.setEmptyVisible(false)
                return
            }
            activity.setEmptyVisible(true)
            activity.restoreSelection()
            return
        }
        if (scrollToTop) {
            activity.recyclerPosters.scrollToPosition(0)
        }
    }
}
