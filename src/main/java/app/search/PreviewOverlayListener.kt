/*
 * Click listener that, for variant 0, toggles the preview overlay between visible and gone; any
 * other variant always hides it.
 */
package app.search

import android.view.View
import android.widget.FrameLayout

class PreviewOverlayListener(
    private val variant: Int,
    private val previewOverlay: FrameLayout
) : View.OnClickListener {
    override fun onClick(view: View) {
        var visibility = View.GONE
        when (variant) {
            0 -> previewOverlay.visibility = if (previewOverlay.visibility != View.VISIBLE) View.VISIBLE else visibility
            else -> previewOverlay.visibility = View.GONE
        }
    }
}
