package tv.mitalin.iptv.util

import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

class PlayerTransitionHelper(
    val container: FrameLayout,
    val targetView: View,
    val playerView: PlayerView,
) {
    /** The preview's player view, as the visibility check reads it. */
    val view: View get() = playerView

    val handler = Handler(Looper.getMainLooper())
    val containerLocation = IntArray(2)
    val targetLocation = IntArray(2)
    private val duration = 180L

    // Token of the current show request; hide calls with another token are ignored.
    var currentToken: Any? = null

    // Whether the player is currently in "shown" (expanded) state.
    var isShown = false

    // Pending delayed action so it can be cancelled if superseded.
    var pendingAction: Runnable? = null

    // Text view in the target, hidden while the player is shown.
    var placeholderView: TextView? = null
    val baseElevation = playerView.translationZ

    val hiddenViews = ArrayList<View>()
    // Children stacked after the player view in the container.
    val overlaidViews = (container.indexOfChild(playerView) + 1 until container.childCount)
        .map { container.getChildAt(it) }
    val preDrawListener = PreDrawListener(this)
    var transitioning = false

    init {
        // Top-left pivot keeps the scaled player's corner at its translation, so the offsets in
        // alignToTarget line it up with the target.
        playerView.pivotX = 0f
        playerView.pivotY = 0f
        container.viewTreeObserver.addOnPreDrawListener(preDrawListener)
    }

    fun show(token: Any) {
        if (currentToken === token) return
        val wasShown = currentToken != null && isShown
        currentToken = token
        // A new token while already expanded only takes ownership. Hide calls with the old token
        // are ignored from here on.
        if (wasShown) {
            return
        }
        pendingAction?.let { handler.removeCallbacks(it) }
        pendingAction = null
        transitioning = false
        playerView.animate().cancel()
        // Raise player above all other children so it can't be obscured mid-expand
        playerView.bringToFront()
        // Sets z = elevation + translationZ to one above the highest child. Example: top z 8,
        // elevation 4 → translationZ 5, z 9.
        playerView.translationZ = (0 until container.childCount).maxOf { container.getChildAt(it).z } + 1f - playerView.elevation
        // Hide the placeholder text immediately
        placeholderView?.alpha = 0f
        // Marks the player as shown once the expand has finished
        val expandAction = Runnable {
            // A later hide or show changes the token, so a stale action does nothing.
            if (currentToken === token) {
                pendingAction = null
                isShown = true
            }
        }
        pendingAction = expandAction
        // Runs 30 ms after the 180 ms animation would end, and still marks the player shown if the
        // animation is cancelled and its end action never fires.
        handler.postDelayed(expandAction, 210L)
        playerView.animate()
                .translationX(0f).translationY(0f)
                .scaleX(1f).scaleY(1f)
                .setDuration(duration)
                .withEndAction {
                    // Drops the delayed copy so the action runs once.
                    handler.removeCallbacks(expandAction)
                    expandAction.run()
                }.start()
    }

    fun hide(token: Any) {
        if (currentToken !== token) return
        pendingAction?.let { handler.removeCallbacks(it) }
        pendingAction = null
        currentToken = null
        isShown = false
        hiddenViews.clear()
        playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
        val player = playerView.player
        val vs = player?.videoSize
        playerView.findViewById<AspectRatioFrameLayout>(androidx.media3.ui.R.id.exo_content_frame)?.setAspectRatio(
                if (vs != null && vs.height > 0) vs.width * vs.pixelWidthHeightRatio / vs.height else 0f)
        alignToTarget(true)
        placeholderView?.alpha = 1f
    }

    fun alignToTarget(animate: Boolean) {
        // Unlaid-out views would give zero scale or divide by zero, so nothing moves until both
        // sizes are known.
        if (container.width <= 0 || container.height <= 0) return
        if (targetView.width <= 0 || targetView.height <= 0) return
        container.getLocationInWindow(containerLocation)
        targetView.getLocationInWindow(targetLocation)
        val tx = (targetLocation[0] - containerLocation[0]).toFloat()
        val ty = (targetLocation[1] - containerLocation[1]).toFloat()
        // Example: a 480×270 target in a 1920×1080 container gives 0.25 on both axes.
        val sx = targetView.width.toFloat() / container.width
        val sy = targetView.height.toFloat() / container.height
        if (animate) {
            playerView.animate().cancel()
            // Keeps the pre-draw listener from snapping the player while this animation runs.
            transitioning = true
            playerView.animate()
                    .translationX(tx)
                    .translationY(ty)
                    .scaleX(sx)
                    .scaleY(sy)
                    .setDuration(duration)
                    .withEndAction {
                        transitioning = false
                    }.start()
        } else {
            playerView.translationX = tx
            playerView.translationY = ty
            playerView.scaleX = sx
            playerView.scaleY = sy
        }
    }

}
