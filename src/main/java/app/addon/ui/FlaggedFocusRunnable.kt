/*
 * Runs one piece of deferred focus work when posted to a view or handler, picked by which
 * constructor built it. Each of the four constructors fixes `kind` and stores a matching `target`,
 * and `run()` casts `target` back according to `kind`. The overloads differ only in parameter
 * order, so the order of the arguments at the call site picks the branch. Kind 0 centers and
 * focuses a row of the streams list, kind 1 focuses a bound RecyclerView item, kind 2 resets
 * `TvTaskHelper` state and may finish other tasks, and any other kind focuses a row inside a
 * frame's scroll panel.
 */
package app.addon.ui

import android.app.Activity
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.player.TvTaskHelper
import app.settings.FocusFirstChildRunnable
import tv.mitalin.iptv.ui.addon.AddonStreamsActivity

// Deferred focus work; [kind] selects which target is handled.
class FlaggedFocusRunnable : Runnable {
    /**
     * Set only by the constructors, which always pair it with the right `target` type; `run()`
     * sends every value other than 0, 1 and 2 to the FrameLayout branch.
     */
    val kind: Int
    /**
     * Typed as `KeyEvent.Callback` because both `Activity` and `View` implement that interface, so
     * one field can hold each kind of target.
     */
    val target: KeyEvent.Callback
    /**
     * A layout position for kind 0, an adapter position for kind 1, a value handed to
     * `finishOtherTasks` for kind 2 (where -1 skips the call), and a row index for kind 3 that is
     * clamped into range.
     */
    val index: Int
    /**
     * Its meaning depends on the kind: it turns on centering in kind 0, gates focusing in kind 1,
     * and is read inverted in kinds 2 and 3.
     */
    val focusFlag: Boolean

    constructor(activity: AddonStreamsActivity, index: Int, focusFlag: Boolean) {
        kind = 0
        target = activity
        this.index = index
        this.focusFlag = focusFlag
    }

    constructor(focusFlag: Boolean, recycler: RecyclerView, index: Int) {
        kind = 1
        this.focusFlag = focusFlag
        this.target = recycler
        this.index = index
    }

    constructor(index: Int, activity: Activity, focusFlag: Boolean) {
        kind = 2
        this.target = activity
        this.index = index
        this.focusFlag = focusFlag
    }

    constructor(index: Int, frame: FrameLayout, focusFlag: Boolean) {
        kind = 3
        this.index = index
        this.target = frame
        this.focusFlag = focusFlag
    }

    override fun run() {
        when (kind) {
            0 -> {
                val activity = target as AddonStreamsActivity
                // `findViewByPosition` returns null for a row that is not laid out, so an
                // off-screen index leaves focus where it was.
                val lm = activity.recyclerStreams.layoutManager as? LinearLayoutManager
                val vh = lm?.findViewByPosition(index)
                if (vh != null) {
                    // Optionally center the item horizontally before focusing it
                    if (focusFlag && activity.recyclerStreams.width > 0) {
                        val center = (vh.left + vh.right) / 2
                        // Example: a row spanning 300..500 has center 400; in a 1920-wide list,
                        // delta = 400 - 960 = -560, and scrolling by -560 moves the row right to
                        // the middle.
                        val delta = center - activity.recyclerStreams.width / 2
                        if (delta != 0) activity.recyclerStreams.scrollBy(delta, 0)
                    }
                    vh.requestFocus()
                }
                return
            }

            1 -> {
                val recycler = target as RecyclerView
                if (focusFlag) {
                    // Returns null when the position has no bound holder, and then nothing is
                    // focused.
                    val viewHolder = recycler.findViewHolderForAdapterPosition(index)
                    if (viewHolder != null) viewHolder.itemView.requestFocus()
                }
                return
            }

            2 -> {
                val activity = target as Activity
                // Cleared on every run, even when the task call below is skipped.
                TvTaskHelper.suppressed = false
                if (!focusFlag && index != -1) {
                    TvTaskHelper.finishOtherTasks(activity.applicationContext, activity.taskId, index, true)
                }
                return
            }

            else -> {
                val frame = target as FrameLayout
                val scroll = frame.getChildAt(0) as? ScrollView
                // Expects the layout frame → ScrollView → LinearLayout at child index 0; any other
                // shape ends the run quietly.
                val panel = scroll?.getChildAt(0) as? LinearLayout ?: return
                val count = panel.childCount
                if (count == 0) return
                // Example: with 5 rows, index 7 becomes 4 and index -1 becomes 0, so `getChildAt`
                // always gets a valid position.
                val pos = index.coerceIn(0, count - 1)
                val child = panel.getChildAt(pos)
                // Focus the requested row if it can take focus; otherwise
                // fall back to a deferred focus request on the frame.
                if (child != null && child.isFocusable && child.visibility == View.VISIBLE) {
                    child.requestFocus()
                } else if (!focusFlag) {
                    frame.post(FocusFirstChildRunnable(0, frame))
                }
                return
            }
        }
    }
}
