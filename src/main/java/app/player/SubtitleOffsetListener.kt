/*
 * Shifts a subtitle view vertically by a stored percentage of its own height whenever its layout
 * changes.
 */
package app.player

import android.view.View
import tv.mitalin.iptv.addon.AddonPlaybackStore

internal class SubtitleOffsetListener : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        v: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int,
    ) {
        val viewH = bottom - top
        val oldH = oldBottom - oldTop
        if (viewH <= 0 || viewH == oldH && v.translationY != 0f) return
        val pct = AddonPlaybackStore(v.context).subtitleVerticalOffset
        // An offset of 80 clamps to 60. On a 500-pixel-tall view that gives translationY -300,
        // moving the view up.
        val clampedPct = pct.coerceIn(-60, 60)
        v.translationY = if (viewH > 0) -(clampedPct / 100f) * viewH else 0f
    }
}
