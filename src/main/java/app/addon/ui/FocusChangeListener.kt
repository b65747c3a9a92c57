/*
 * Reacts to every focus move in a window, with one listener class shared by three screens and
 * `kind` choosing which activity `owner` is cast to. Only `newFocus` is read, and each branch
 * tests it with the activity's `isDescendantOf` helper against that screen's content views. Kind 0
 * shows the episodes area only while focus is in the seasons or episodes lists. Kind 2 closes the
 * sidebar and kind 3 closes the picker when focus moves into content. For any other kind it does
 * nothing, and `owner` must be of the class that `kind` expects or the cast throws.
 */
package app.addon.ui

import android.view.View
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import app.host.HostActivity
import tv.mitalin.iptv.R
import tv.mitalin.iptv.ui.addon.AddonDetailActivity
import tv.mitalin.iptv.ui.addon.AddonsBrowseActivity
import tv.mitalin.iptv.ui.server.ServersBrowseActivity

// Global focus listener; [kind] selects which screen reacts to focus moves.
class FocusChangeListener(val owner: HostActivity, val kind: Int) :
    ViewTreeObserver.OnGlobalFocusChangeListener {
    override fun onGlobalFocusChanged(oldFocus: View?, newFocus: View?) {
        when (kind) {
            0 -> {
                val act = owner as AddonDetailActivity
                // A null `newFocus` means focus left the window; the finishing and destroyed
                // checks keep the callback from touching views of an activity that is going away.
                if (newFocus == null || act.isFinishing || act.isDestroyed) return
                val inside = AddonDetailActivity.isDescendantOf(newFocus, act.recyclerSeasons) ||
                    AddonDetailActivity.isDescendantOf(newFocus, act.recyclerEpisodes)
                // Runs on every focus change with either result, so moving focus out of both lists
                // hides the episodes again.
                act.setEpisodesVisible(inside)
            }

            2 -> {
                val act = owner as AddonsBrowseActivity
                if (newFocus == null) return
                // These views are looked up by id on each focus change rather than kept in fields.
                val panel = act.findViewById<LinearLayout>(R.id.addons_sidebar_panel)
                val recycler = act.findViewById<RecyclerView>(R.id.recycler_rows)
                val otherRecycler = act.findViewById<RecyclerView>(R.id.recycler_category_grid)
                // Focus entering either grid hides a visible sidebar; focus moving anywhere else
                // leaves it open.
                if (panel.visibility == View.VISIBLE) {
                    if (AddonsBrowseActivity.isDescendantOf(newFocus, recycler) ||
                        AddonsBrowseActivity.isDescendantOf(newFocus, otherRecycler)
                    ) {
                        act.hideSidebar()
                    }
                }
            }

            3 -> {
                val act = owner as ServersBrowseActivity
                // `isLoaded` keeps focus moves made while the screen is still being built from
                // closing the picker.
                if (newFocus == null || !act.isLoaded || act.isFinishing || act.isDestroyed) return
                if (act.iconRail.visibility == View.VISIBLE) {
                    val categoryScroll = act.categoryScroll
                    if (ServersBrowseActivity.isDescendantOf(newFocus, act.recyclerRows) ||
                        ServersBrowseActivity.isDescendantOf(newFocus, act.recyclerCategoryGrid) ||
                        (categoryScroll != null && ServersBrowseActivity.isDescendantOf(newFocus, categoryScroll)) ||
                        newFocus === act.headerButton
                    ) {
                        act.autoClosePicker()
                    }
                }
            }

        }
    }
}
