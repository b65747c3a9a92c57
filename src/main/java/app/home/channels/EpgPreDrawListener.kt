package app.home.channels

import android.os.SystemClock
import android.view.View
import android.view.ViewTreeObserver
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.R
import tv.mitalin.iptv.ui.home.TvHomeActivity

/**
 * Pre-draw listener that holds back drawing until the EPG rows match the
 * pending category, for at most 350 ms. Once the rows are ready it shows
 * the lists again and removes itself.
 */
class EpgPreDrawListener(
    val startHolder: Ref.LongRef,
    val activity: TvHomeActivity,
    val rowsView: View
) : ViewTreeObserver.OnPreDrawListener {

    override fun onPreDraw(): Boolean {
        val now = SystemClock.uptimeMillis()
        // startHolder outlives each call, so the first frame sets the start time and later frames
        // measure the 350 ms from it.
        if (startHolder.element == 0L) startHolder.element = now
        val targetCat = activity.savedCategoryId
        // Rows count as ready only when the adapter already holds the pending category and is
        // either empty or has focus while the category panel is hidden.
        val rowsMatch = activity.epgRowAdapter.categoryKey == targetCat &&
            (activity.epgRowAdapter.rows.isEmpty() ||
                (activity.recyclerEpgRows.hasFocus() && !activity.categoryPanelVisible))
        if (targetCat == null || rowsMatch) {
            // Rows are ready: clear the pending state, show the lists and stop listening.
            activity.savedCategoryId = null
            activity.hasLoadedChannels = false
            activity.recyclerEpgRows.alpha = 1f
            activity.recyclerCategories.alpha = 1f
            // The position dim returns when a pending category has rows, or when nothing was
            // pending; an empty pending category leaves it as it was.
            if (targetCat != null && activity.epgRowAdapter.rows.isNotEmpty()) {
                activity.findViewById<View>(R.id.viewEpgPositionDim).alpha = 1f
            } else if (targetCat == null) {
                activity.findViewById<View>(R.id.viewEpgPositionDim).alpha = 1f
            }
            rowsView.viewTreeObserver.removeOnPreDrawListener(this)
            if (activity.categoryFocusGuard) {
                // Posted so focus is restored after this frame draws with the lists visible again.
                activity.recyclerEpgRows.post { activity.restoreFocus() }
                return true
            }
            return true
        }
        // Hold the frame for at most 350 ms; the listener stays attached afterwards.
        if (now - startHolder.element < 350L) {
            // Returning false cancels this frame's draw.
            return false
        }
        return true
    }
}
