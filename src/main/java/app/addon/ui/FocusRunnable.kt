/*
 * Runs one deferred action on an AddonsBrowseActivity, chosen by kind. Kinds 0, 4 and 5 focus grid
 * position 0. Kinds 1 and 6 focus the position at categoryRowOffset and fall back to 0. Kind 2
 * tries only categoryRowOffset. Kind 3 dims two panels, and any other kind forces a row reload.
 */
package app.addon.ui

import android.view.View
import tv.mitalin.iptv.R
import tv.mitalin.iptv.ui.addon.AddonsBrowseActivity

/** Deferred focus, dimming and reload actions for [AddonsBrowseActivity], selected by [kind]. */
class FocusRunnable(
    private val activity: AddonsBrowseActivity,
    private val kind: Int
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> run {
                activity.recyclerCategoryGrid.findViewHolderForAdapterPosition(0)?.itemView?.requestFocus()
            }
            1 -> run {
                val rvIdx = activity.categoryRowOffset
                // findViewHolderForAdapterPosition returns null when that position has no laid-out
                // holder, so position 0 is tried next. If both are null, nothing takes focus.
                val holder = activity.recyclerCategoryGrid.findViewHolderForAdapterPosition(rvIdx)
                    ?: activity.recyclerCategoryGrid.findViewHolderForAdapterPosition(0)
                holder?.itemView?.requestFocus()
            }
            2 -> run {
                // Unlike kinds 1 and 6, there is no fallback here, so a null holder leaves focus
                // where it was.
                val holder = activity.recyclerCategoryGrid.findViewHolderForAdapterPosition(activity.categoryRowOffset)
                holder?.itemView?.requestFocus()
            }
            3 -> run {
                // The flag is set before the 350 ms fades start. The card list fades to 25%
                // opacity and the movie list to 60%.
                activity.focusDimmed = true
                activity.findViewById<View>(R.id.recyclerCategoryCard)?.animate()?.alpha(0.25f)?.setDuration(350)?.start()
                activity.findViewById<View>(R.id.recyclerMovies)?.animate()?.alpha(0.6f)?.setDuration(350)?.start()
            }
            4 -> run {
                activity.recyclerCategoryGrid.findViewHolderForAdapterPosition(0)?.itemView?.requestFocus()
            }
            5 -> run {
                activity.recyclerCategoryGrid.findViewHolderForAdapterPosition(0)?.itemView?.requestFocus()
            }
            6 -> run {
                val holder = activity.recyclerCategoryGrid.findViewHolderForAdapterPosition(activity.categoryRowOffset)
                    ?: activity.recyclerCategoryGrid.findViewHolderForAdapterPosition(0)
                holder?.itemView?.requestFocus()
            }
            else -> if (!activity.isFinishing && !activity.isDestroyed && activity.leanbackMode) run {
                // Reached only for unlisted kinds, and only while the activity is alive and in
                // leanback mode. lastLoadedAt is reset to -1 before reloadRows runs.
                activity.lastLoadedAt = -1L
                activity.reloadRows(true, true)
            }
        }
    }
}
