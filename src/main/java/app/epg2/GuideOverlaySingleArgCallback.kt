/*
 * Holds single-argument callbacks for a FullscreenGuideOverlay, chosen by mode. They open
 * multiview for a channel, take in the category list, select or click a category, and shift the
 * timeline to a start time. The last mode returns canCatchUp's result for a channel, and every
 * other mode returns Unit.
 */
package app.epg2

import android.view.View
import kotlin.jvm.internal.Lambda
import tv.mitalin.iptv.data.AppearanceSettings
import tv.mitalin.iptv.data.model.Category
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.epg.FullscreenGuideOverlay

class GuideOverlaySingleArgCallback(
        private val mode: Int,
        private val overlay: FullscreenGuideOverlay,
) : Lambda<Any>(1), (Any?) -> Any{
    override fun invoke(o1: Any?): Any {
        return when (mode) {
            0 -> {
                val channel = o1 as Channel
                overlay.onOpenMultiview?.invoke(channel)
                Unit
            }
            1 -> {
        @Suppress("UNCHECKED_CAST")
        val categories = o1 as List<Category>
        overlay.categoryAdapter.submitCategories(categories)
        // The rail is shown only when the overlay is visible, has no channel anchor and has
        // categories.
        if (overlay.noChannelAnchor && overlay.visibility == View.VISIBLE && categories.isNotEmpty()) {
            overlay.setRailVisibleFromFocus(true)
            // post queues FullscreenGuideTask(5) on the view's message queue, so it runs after
            // this callback returns.
            overlay.recyclerCategories.post(FullscreenGuideTask(5, overlay))
        }
        // An initial category is chosen only when none is selected. The favourites pin wins, then
        // the first non-header; if every category is a header, nothing is selected.
        if (overlay.selectedCategory == null && categories.isNotEmpty()) {
            val initialCategory = categories.firstOrNull { it.isFavouritesPin }
                ?: categories.firstOrNull { !it.isHeader }
            if (initialCategory != null) overlay.selectCategory(initialCategory, false)
        }
        Unit
            }
            2 -> {
        val category = o1 as Category
        // Header entries are ignored, so selecting one leaves the current category unchanged.
        if (!category.isHeader) {
            overlay.selectCategory(category, false)
        }
        Unit
            }
            3 -> {
                val category = o1 as Category
                overlay.onCategoryClicked(category)
                Unit
            }
            4 -> {
        val rangeStart = (o1 as Number).toLong()
        // The offset is 3 dp per whole minute since range start, converted to px. For example,
        // 5400 s after the start gives 90 minutes, so 270 dp; partial minutes are dropped by
        // integer division.
        val targetOffset = overlay.dpToPx((((rangeStart - overlay.rangeStartMs) / 60L) * 3L).toFloat())
        val rowPool = overlay.progressModel
        // The value is written only when it changes, and it animates if the appearance setting
        // allows it.
        if (targetOffset != rowPool.value) {
            rowPool.setValue(targetOffset, "overlay-shift", AppearanceSettings(overlay.context).isAnimatedChannelScrolling())
        }
        Unit
            }
            else -> {
        val channel = o1 as Channel
        overlay.canCatchUp(channel)
            }
        }
    }
}
