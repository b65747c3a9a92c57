/*
 * A Runnable that places the overlay at a fixed offset, but only while the activity is alive, the
 * expected overlay is still current, and the box has a measured height.
 */
package app.player

import android.widget.FrameLayout
import tv.mitalin.iptv.ui.player.PlayerActivity

internal class PendingLayoutPlacer(
    private val activity: PlayerActivity,
    private val expectedTag: String,
    private val box: FrameLayout,
    private val offsetX: Int,
    private val offsetY: Int,
) : Runnable {
    override fun run() {
        if (!activity.isFinishing &&
            !activity.isDestroyed &&
            activity.lastOverlayKey == expectedTag &&
            box.height > 0
        ) {
            activity.placeOverlay(offsetX, offsetY)
        }
    }
}
