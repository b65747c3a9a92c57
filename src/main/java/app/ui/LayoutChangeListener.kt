/*
 * Repositions a centred control block when the layout changes, in one of two modes. Kind 0 watches
 * the container's width and, on a real change, posts ActionRunnable with the new width. The work
 * then runs after the current layout pass rather than inside this callback. Kind 1 places center
 * at the container's vertical middle or just above controlsInfoRow, whichever is higher.
 */
package app.ui

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import app.ui.LayoutFactory
import app.addon.ui.ActionRunnable
import kotlin.math.min
import tv.mitalin.iptv.R

/** Layout listener that reacts to width changes (kind 0) or positions [center] above the controls row (kind 1). */
class LayoutChangeListener private constructor(
    private val kind: Int,
    private val container: FrameLayout,
    private val center: LinearLayout,
    private val chrome: Any,
    private val params: Any,
) : View.OnLayoutChangeListener {

    constructor(chrome: View, container: FrameLayout, center: LinearLayout, context: Context) :
        this(1, container, center, chrome, context)

    constructor(container: FrameLayout, activity: Activity, params: FrameLayout.LayoutParams, center: LinearLayout) :
        this(0, container, center, activity, params)

    override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
        when (kind) {
            0 -> { val ac = chrome as Activity
        val lp = params as FrameLayout.LayoutParams
        val width = right - left
        val prevWidth = oldRight - oldLeft
        // Zero width (not laid out yet) and unchanged widths are ignored.
        if (width > 0 && width != prevWidth) {
            container.post(ActionRunnable(width, ac, lp, center, 2))
        } }
            else -> { val chromeView = chrome as View
        val subRow = chromeView.findViewById<View>(R.id.controlsInfoRow)
        val subBounds = Rect()
        subRow.getDrawingRect(subBounds)
        container.offsetDescendantRectToMyCoords(subRow, subBounds)
        val floatingTop = (container.height - center.height) / 2
        val normalTop = subBounds.top - center.height
        // Example: a 1000-tall container and a 200-tall center give floatingTop 400. A row top of
        // 500 gives normalTop 300, so the smaller value, 300 minus the LayoutFactory gap, wins.
        val targetTop = min(floatingTop, normalTop - LayoutFactory.toPixels(params as Context, 1, 8).toInt())
        center.offsetTopAndBottom(targetTop - center.top) }
        }
    }
}
