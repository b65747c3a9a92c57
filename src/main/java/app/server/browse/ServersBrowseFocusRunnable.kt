package app.server.browse

import android.view.View
import tv.mitalin.iptv.R
import tv.mitalin.iptv.ui.server.ServersBrowseActivity

/**
 * Focus and reload tasks chosen by mode. Each one reads the activity's state at the time it runs.
 */
class ServersBrowseFocusRunnable(val activity: ServersBrowseActivity, val mode: Int) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                // Focus the top view unless the side nav or a category is open
                val scClick = activity
                val scAdapter = scClick.searchIcon
                // Skipped if the activity is finishing or destroyed, or if the side nav or a
                // category is open by the time this runs. The view must also be visible and
                // focusable.
                if (scAdapter != null && !scClick.isFinishing && !scClick.isDestroyed &&
                    !scClick.sideNavOpen && scClick.activeCategory == null &&
                    scAdapter.visibility == View.VISIBLE && scAdapter.isFocusable
                ) {
                    scAdapter.requestFocus()
                }
            }

            1 -> {
                // Focus the first category card
                val scClick = activity
                scClick.recyclerCategoryGrid.findViewHolderForAdapterPosition(0)?.itemView?.requestFocus()
            }

            2 -> {
                // Restore focus to the last nav item, falling back to the servers entry
                val mgr = activity
                // Falls back to nav_servers when the stored item is missing, hidden or not
                // focusable.
                val card = mgr.findViewById<View>(mgr.lastNavItemId)
                    ?.takeIf { it.visibility == View.VISIBLE && it.isFocusable }
                    ?: mgr.findViewById<View>(R.id.nav_servers)
                card?.requestFocus()
            }

            3 -> {
                // Restore focus to the remembered category card
                val snapClick = activity
                // Falls back to position 0. If neither exists, nothing takes focus.
                val card = snapClick.recyclerCategoryGrid.findViewHolderForAdapterPosition(snapClick.categoryFocusPosition)
                    ?: snapClick.recyclerCategoryGrid.findViewHolderForAdapterPosition(0)
                card?.itemView?.requestFocus()
            }

            4 -> {
                // Deferred reload
                val snap = activity
                // Cleared before the checks, so it is null even when the reload is skipped.
                snap.pendingReload = null
                if (!snap.isFinishing && !snap.isDestroyed && snap.reloadState.hasPending()) {
                    snap.reloadServers()
                }
            }

            else -> {
                // Focus the profile button
                activity.findViewById<View>(R.id.btn_servers_profile)?.requestFocus()
            }
        }
    }
}
