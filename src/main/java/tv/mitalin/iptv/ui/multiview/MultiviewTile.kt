package tv.mitalin.iptv.ui.multiview

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.PlayerView
import tv.mitalin.iptv.R

/**
 * One tile of the multiview grid: an optional [PlayerView] beneath a status line.
 */
@UnstableApi
internal class MultiviewTile(context: Context, val index: Int) : FrameLayout(context) {

    /** The status line shown over the tile. */
    val message: TextView = TextView(context).apply {
        textSize = 13f
        setTextColor(ContextCompat.getColor(context, R.color.ghost_text_primary))
        gravity = Gravity.CENTER
        setPadding(dp(10), dp(8), dp(10), dp(8))
        setBackgroundColor(Color.BLACK)
        // The status line never takes focus, so D-pad focus lands on the tile and its border.
        isFocusable = false
    }

    init {
        isFocusable = true
        // Focusable in touch mode only on a television device.
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        // Either the UI mode or a leanback or television system feature counts as a television.
        isFocusableInTouchMode = uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
            context.packageManager.let {
                it.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
                    it.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
            }

        isClickable = true
        // This 2dp padding matches the 2dp border stroke in tint, so the video and status line sit
        // inside the border.
        setPadding(dp(2), dp(2), dp(2), dp(2))
        addView(message, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        // Tiles start with a black border, which only turns coloured once focused.
        tint(focused = false)
    }

    private var video: PlayerView? = null

    /** Whether [video] is inflated from the texture-composited layout. */
    private var texture = false

    /**
     * Records whether this tile composites through a texture and drops the inflated player view
     * when that changes. Returns true when a live view was dropped.
     */
    fun composited(texture: Boolean): Boolean {
        if (texture == this.texture) return false
        this.texture = texture
        // If nothing is inflated yet, the next playerView() call picks its layout from the new
        // flag.
        val stale = video ?: return false
        video = null
        // Unlike clearSurface, this leaves the dropped view's player set.
        removeView(stale)
        return true
    }

    /**
     * Returns this tile's player view, inflating and adding it on first use.
     */
    fun playerView(): PlayerView {
        video?.let { return it }
        val view = LayoutInflater.from(context).inflate(
            if (texture) R.layout.view_multiview_video_translucent else R.layout.view_multiview_video,
            this,
            false,
        ) as PlayerView
        video = view
        // Index 0 keeps the video beneath the status line.
        addView(view, 0, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        return view
    }

    /** Detaches the player and removes the player view. */
    fun clearSurface() {
        // The player is detached first, so it no longer holds the view being removed.
        video?.player = null
        video?.let(::removeView)
        video = null
    }

    fun status(text: String?) {
        message.text = text.orEmpty()
        // Null, empty or blank text hides the line, so the video is shown uncovered.
        message.visibility = if (!text.isNullOrBlank()) View.VISIBLE else View.GONE
    }

    /**
     * Draws a black background with a 2dp border that is coloured when [focused].
     */
    fun tint(focused: Boolean) {
        background = GradientDrawable().apply {
            setColor(Color.BLACK)
            setStroke(dp(2), if (focused) ContextCompat.getColor(context, R.color.ghost_blue) else Color.BLACK)
        }
    }

    /**
     * The result is truncated: 10dp at density 1.5 gives 15px, and 2dp at 0.75 gives 1px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
}
