/*
 * Resizes the listened view so its height follows the card width through computePreviewHeight. It
 * does nothing in fullscreen preview, at zero width, or when the height already matches.
 */
package app.home.channels

import android.view.View

class AspectHeightListener(val owner: LiveTvController) : View.OnLayoutChangeListener {
    override fun onLayoutChange(v: View, l: Int, t: Int, r: Int, b: Int, ol: Int, oT: Int, oR: Int, oB: Int) {
        if (owner.fullscreenPreview) return
        val cardW = r - l
        if (cardW <= 0) return
        val want = owner.computePreviewHeight(cardW, owner.currentLayoutMode() == LayoutMode.THREE_PANE)
        val lp = v.layoutParams ?: return
        if (lp.height == want) return
        lp.height = want
        // The new height is set in a posted task, not inside the layout callback.
        v.post { v.layoutParams = lp }
    }
}
