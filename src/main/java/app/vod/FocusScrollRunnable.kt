/*
 * Scrolls a grid vertically so that a focused child's decorated top, less its top margin, lands on
 * the list's top padding. Each instance is built for one view and run later. The constructor's
 * argument order picks whether it interrupts a scroll in progress or acts only while the list is
 * idle.
 */
package app.vod

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import tv.mitalin.iptv.ui.vod.TopAlignGridLayoutManager
import kotlin.math.abs

class FocusScrollRunnable : Runnable {
    private val mode: Int
    private val view: View
    private val recyclerView: RecyclerView
    private val layoutManager: TopAlignGridLayoutManager

    /**
     * This argument order sets mode 1, which waits for an idle list; the constructor taking the
     * layout manager second sets mode 0.
     */
    constructor(view: View, recyclerView: RecyclerView, layoutManager: TopAlignGridLayoutManager) {
        this.mode = 1
        this.view = view
        this.recyclerView = recyclerView
        this.layoutManager = layoutManager
    }

    constructor(view: View, layoutManager: TopAlignGridLayoutManager, recyclerView: RecyclerView) {
        this.mode = 0
        this.view = view
        this.recyclerView = recyclerView
        this.layoutManager = layoutManager
    }

    // Scrolls the focused item so that its top lines up with the top of the list;
    // mode 0 interrupts a running scroll, the other mode only acts while the list is idle.
    override fun run() {
        when (mode) {
            0 -> {
                if (view.hasFocus()) {
                    val lp = view.layoutParams as? RecyclerView.LayoutParams
                    if (lp != null) {
                        // A positive value moves the content up: a decorated top of 130, a 10 top
                        // margin and 20 padding give 100. A difference of one pixel or less is
                        // left alone.
                        val scrollDelta = layoutManager.getDecoratedTop(view) - lp.topMargin - layoutManager.paddingTop
                        if (abs(scrollDelta) > 1) {
                            // Halts any scroll in progress so it does not keep moving the view
                            // after the measured correction is applied.
                            recyclerView.stopScroll()
                            recyclerView.scrollBy(0, scrollDelta)
                        }
                    }
                }
            }
            else -> {
                // A scroll state of 0 is idle, so this mode does nothing while the list is being
                // dragged or is settling.
                if (view.hasFocus() && recyclerView.getScrollState() == 0) {
                    val lp = view.layoutParams as? RecyclerView.LayoutParams
                    if (lp != null) {
                        val scrollDelta = layoutManager.getDecoratedTop(view) - lp.topMargin - layoutManager.paddingTop
                        if (abs(scrollDelta) > 1) {
                            recyclerView.scrollBy(0, scrollDelta)
                        }
                    }
                }
            }
        }
    }
}
