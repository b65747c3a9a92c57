/*
 * A Runnable posted to a SportsRailView, whose two constructors differ only in argument order, and
 * that order picks the mode. One mode centres the rail on a view. The other focuses the view at
 * the rail's pending position and clears that position. Both modes check state when they run,
 * since the view may have moved or detached after posting.
 */
package app.sports.hub

import android.view.View

class ViewRunnable private constructor(
    private val mode: Int,
    private val view: View,
    private val railView: SportsRailView,
) : Runnable {

    // Centres the rail horizontally on the view.
    constructor(view: View, railView: SportsRailView) : this(0, view, railView)

    // Gives focus to the view if it sits at the rail's pending position.
    constructor(railView: SportsRailView, view: View) : this(1, view, railView)

    override fun run() {
        when (mode) {
            0 -> {
                if (view.isAttachedToWindow) {
                    val leftEdge = view.left
                    // The scroll is the view's centre minus the rail's centre: left 300 and width
                    // 200 on a 1000px rail gives 300 + 100 - 500 = -100, a 100px scroll left.
                    railView.scrollBy(view.width / 2 + leftEdge - railView.width / 2, 0)

                }
            }
            else -> {
                val pending = railView.pendingScrollPosition
                val position = railView.getChildAdapterPosition(view)
                if (pending != null && pending == position) {
                    // Clearing the position before requesting focus makes this one-shot, so a
                    // later attach at the same position does not take focus again.
                    railView.pendingScrollPosition = null
                    view.requestFocus()
                }
            }
        }
    }
}
