/*
 * Clips a view to a rounded rectangle covering its full bounds, with the radius chosen by kind.
 * Kind 0 reads the radius from a ContinueWatchingViewHolder owner. Any other kind converts 8 dp
 * through an AddonPlayerActivity owner, so an owner that does not match its kind makes the cast
 * throw.
 */
package app.addon.ui

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider
import tv.mitalin.iptv.ui.player.AddonPlayerActivity

class RoundOutlineProvider(private val kind: Int, private val owner: Any) : ViewOutlineProvider() {
    override fun getOutline(view: View, outline: Outline) {
        when (kind) {
            0 -> {
                outline.setRoundRect(0, 0, view.width, view.height, (owner as ContinueWatchingViewHolder).cornerRadius)
            }
            else -> {
                val radius = (owner as AddonPlayerActivity).dpToPx(8).toFloat()
                outline.setRoundRect(0, 0, view.width, view.height, radius)
            }
        }
    }
}
