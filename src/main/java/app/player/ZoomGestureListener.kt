package app.player

import android.view.ScaleGestureDetector
import androidx.media3.ui.AspectRatioFrameLayout

/**
 * Pinch on the player: spreading the fingers fills the screen with the picture (zoom), pinching
 * them together fits the whole picture again. The new mode shows briefly in the gesture HUD.
 */
class ZoomGestureListener(private val controller: GestureController) : ScaleGestureDetector.SimpleOnScaleGestureListener() {
    private var factor = 1f

    override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
        factor = 1f
        return controller.gesturesEnabled
    }

    override fun onScale(detector: ScaleGestureDetector): Boolean {
        factor *= detector.scaleFactor
        return true
    }

    override fun onScaleEnd(detector: ScaleGestureDetector) {
        val playerView = controller.playerView
        when {
            factor > 1.1f && playerView.resizeMode != AspectRatioFrameLayout.RESIZE_MODE_ZOOM -> {
                playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                controller.showGestureHud("Zoom")
            }
            factor < 0.9f && playerView.resizeMode != AspectRatioFrameLayout.RESIZE_MODE_FIT -> {
                playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                controller.showGestureHud("Fit")
            }
        }
    }
}
