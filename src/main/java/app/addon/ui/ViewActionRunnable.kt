/*
 * A Runnable whose action is picked by kind, with owner, index and payload cast to different types
 * in each branch. kind 1 forwards a result to a diagnostics callback, 4 restores scroll or focus
 * on a settings page, and 7 scrolls a horizontal row and focuses a card. kind 8 realigns a sports
 * rail, and any other kind selects a day on a rail view.
 */
package app.addon.ui

import android.view.View
import android.widget.HorizontalScrollView
import androidx.profileinstaller.ProfileInstaller
import app.sports.hub.RailViewHolder
import app.sports.hub.SportsRailView
import app.ui.AutoRotateController
import java.io.Serializable
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.ui.addon.TopAlignLinearLayoutManager
import tv.mitalin.iptv.ui.settings.SettingsHubActivity
import tv.mitalin.iptv.ui.sports.SportsHubActivity
import tv.mitalin.iptv.util.DisplayHelper

/**
 * Deferred actions selected by [kind]: focus and scroll steps run after layout,
 * and profile-installer results delivered on their executor.
 */
class ViewActionRunnable(
    val owner: Any?,
    val index: Int,
    val payload: Any?,
    val kind: Int,
) : Runnable {

    /**
     * Both secondary constructors only reorder arguments into (owner, index, payload, kind),
     * keeping kind as given.
     */
    constructor(index: Int, activity: androidx.appcompat.app.AppCompatActivity, view: View?, kind: Int) : this(activity, index, view, kind)

    constructor(owner: Any?, payload: Any?, index: Int, kind: Int) : this(owner, index, payload, kind)

    override fun run() {
        when (kind) {
                1 -> {
                    val controller = owner as AutoRotateController
                    val store = controller.settingsStore as ProfileInstaller.DiagnosticsCallback
                    store.onResultReceived(index, payload as Serializable?)
                }
                4 -> { // SettingsHubActivity
                    val activity = owner as SettingsHubActivity
                    // Acts only if the page has not changed since this was posted, by comparing
                    // index with the current page index.
                    if (index == activity.currentPageIndex) {
                        if (DisplayHelper.isNotTelevision(activity)) {
                            val scrollY = activity.cachedStatuses[activity.currentPage]
                            // Only a positive cached offset is restored, so a missing or zero
                            // entry leaves the scroll position as it is.
                            if (scrollY != null && scrollY > 0) {
                                activity.scrollView?.scrollTo(0, scrollY)
                            }
                        }
                        val targetView = payload as View?
                        if (targetView != null && DisplayHelper.isTelevision(activity)) {
                            targetView.requestFocus()
                            SettingsHubActivity.scrollToCenter(targetView, false)
                        }
                    }
                }
                7 -> { // SportsHubActivity sport scroll
                    val view = owner as HorizontalScrollView
                    val targetFocusCard = payload as Ref.ObjectRef<*>
                    val scrollX = index
                    view.scrollTo(scrollX, 0)
                    (targetFocusCard.element as View?)?.requestFocus()
                }
                8 -> { // SportsHubActivity list
                    val activity = owner as SportsHubActivity
                    if (activity.dialog == null) {
                        // Skipped while a dialog is open, and also when the position has no bound
                        // holder or the holder is not a RailViewHolder.
                        val adapter = activity.list.findViewHolderForAdapterPosition(index)
                        if (adapter is RailViewHolder) {
                            val layoutManager = payload as TopAlignLinearLayoutManager?
                            layoutManager?.programmaticScrolling = true
                            // try/finally posts ResetScrollRunnable after the flag is set, even if
                            // a realignment step throws.
                            try {
                                adapter.setScrollPosition(0)
                                adapter.alignSelectedItem()
                                activity.cricketMode = false
                                adapter.restoreScrollAsync(0)
                            } finally {
                                activity.list.post(
                                    ResetScrollRunnable(layoutManager),
                                )
                            }
                        }
                    }
                }
                else -> {
                    val activity = owner as SportsRailView
                    val info = payload as SportsHubActivity
                    // A day with no cached entry falls back to index 0.
                    val idx = info.dayCache[index] ?: 0
                    activity.selectIndex(idx, false)
                }
            }
    }
}
