/*
 * Bundles four deferred UI actions into one Runnable, and `kind` picks which one `run()` performs:
 * scrolling an addon detail list, re-posting a card row scroll, resizing a dialog bar, or focusing
 * a live channel on the home screen. Both constructors fill the same five fields, only in a
 * different argument order. `host`, `target` and `extra` are untyped and cast per kind inside
 * `run()`, so a caller must pass objects matching the kind or the cast throws ClassCastException.
 * Kinds other than 0 to 3 do nothing.
 */
package app.addon.ui

import android.app.Activity
import android.app.UiModeManager
import android.content.res.Configuration
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.home.channels.RemoteLiveTuneCoroutine
import app.ui.DialogHelper
import tv.mitalin.iptv.data.model.Category
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.addon.AddonDetailActivity
import tv.mitalin.iptv.ui.home.TvHomeActivity

class ActionRunnable : Runnable {
    /**
     * Selects the branch in `run()`; any value outside 0..3 makes `run()` a no-op.
     */
    val kind: Int
    val host: Any?
    val target: Any?
    val extra: Any?
    val position: Int

    /**
     * Takes position first and kind second; the other constructor takes kind last and requires the
     * host to be an Activity.
     */
    constructor(position: Int, kind: Int, host: Any?, target: Any?, extra: Any?) {
        this.kind = kind
        this.host = host
        this.target = target
        this.extra = extra
        this.position = position
    }

    constructor(position: Int, host: Activity, target: Any?, extra: Any?, kind: Int) {
        this.kind = kind
        this.position = position
        this.host = host
        this.target = target
        this.extra = extra
    }

    override fun run() {
        when (kind) {
            0 -> {
                val activity = host as AddonDetailActivity
                val recycler = target as RecyclerView
                val layoutManager = extra as LinearLayoutManager
                // Kind 0 does nothing once the activity is finishing or destroyed.
                if (!activity.isFinishing && !activity.isDestroyed) {
                    // "uimode" is the UI mode service name; a missing service or failed cast gives
                    // null, which falls through to the feature checks.
                    val uiModeManager = activity.getSystemService("uimode") as? UiModeManager
                    // If the television UI mode check fails, the leanback
                    // and television features are checked as well.
                    if (uiModeManager == null || uiModeManager.currentModeType != Configuration.UI_MODE_TYPE_TELEVISION) {
                        val packageManager = activity.packageManager
                        if (!packageManager.hasSystemFeature("android.software.leanback") &&
                            !packageManager.hasSystemFeature("android.hardware.type.television")
                        ) {
                            // Not a TV: bring the item to the start, except on the episode list
                            if (recycler != activity.recyclerEpisodes) {
                                layoutManager.scrollToPositionWithOffset(position, 0)
                            }
                            return
                        }
                    }
                    // On TV, centre the item horizontally within the list
                    val width = recycler.width
                    // Before layout the list width is 0, so no centring offset can be computed and
                    // a plain scroll is used.
                    if (width <= 0) {
                        layoutManager.scrollToPosition(position)
                    } else {
                        val child = layoutManager.findViewByPosition(position)
                        // With a width of 1200 and a child 300 wide, the offset is (1200 - 300) /
                        // 2 = 450. A child not yet laid out is assumed to be a quarter of the
                        // width, which also gives 450. A child wider than the list gives a
                        // negative offset, clamped to 0 below.
                        val offset = (width - (child?.width ?: (width / 4))) / 2
                        layoutManager.scrollToPositionWithOffset(position, if (offset >= 0) offset else 0)
                    }
                }
            }
            1 -> {
                (host as CardRowAdapter).run {
                    // Inside the adapter scope, the scroll is re-posted only when focus handling
                    // is on, this row is the selected one, no other row awaits focus and the row's
                    // view lacks focus.
                    val row = target as BrowseRow
                    val holder = extra as AddonRowViewHolder
                    if (focusEnabled &&
                        row.key == selectedRowId &&
                        pendingFocusRowId == null &&
                        !holder.itemView.hasFocus()
                    ) {
                        holder.postScroll(position)
                    }
                }
            }
            // Kind 2 forwards position as the last argument to the dialog helper.
            2 -> DialogHelper.updateBarWidth(
                host as Activity,
                target as FrameLayout.LayoutParams,
                extra as LinearLayout,
                position
            )
            3 -> {
                val activity = host as TvHomeActivity
                val category = target as Category
                val channel = extra as Channel
                // `focusChannel` receives the stored position plus one, so a position of 4 is
                // passed as 5.
                RemoteLiveTuneCoroutine.focusChannel(activity, category, channel, position + 1)
            }
        }
    }
}
