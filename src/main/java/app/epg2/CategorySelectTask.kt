/*
 * Runnable that focuses the overlay's category list on the named category, or on the first entry
 * when the name is null or not found; both mode branches do the same thing.
 */
package app.epg2

import tv.mitalin.iptv.ui.epg.FullscreenGuideOverlay

public class CategorySelectTask(public val categoryName: String?, public val overlay: FullscreenGuideOverlay, public val mode: Int) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                val idx = categoryName?.let { overlay.categoryAdapter.indexOfCategory(it).takeIf { ix -> ix >= 0 } } ?: 0
                overlay.categoryAdapter.focusPosition(idx, 0)
            }
            else -> {
                val idx = categoryName?.let { overlay.categoryAdapter.indexOfCategory(it).takeIf { ix -> ix >= 0 } } ?: 0
                overlay.categoryAdapter.focusPosition(idx, 0)
            }
        }
    }
}
