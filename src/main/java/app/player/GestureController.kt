/*
 * Adds touch gestures and their on-screen feedback to a player view on devices that are not TVs.
 * attachGestures makes sure the overlays exist and then hands the target view's touch events to
 * GestureTouchListener, while the scale and gesture detectors pass pinches and taps to listeners
 * that get this controller. Those listeners share the mutable fields here: swipe, speed-hold and
 * seek state. ensureOverlays adds three views to the activity's content root: a speed-hold pill, a
 * seek-delta pill with direction chevrons, and a centred HUD pill. It reuses the last two by tag
 * when they are already there. Hide actions run later on the main-thread handler, and each new
 * show cancels them and posts them again.
 */
package app.player

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.TypedValue
import android.view.GestureDetector
import android.view.Gravity
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import app.epg2.EpgGestureListener
import app.remote.GestureTouchListener
import app.ui.ScreenLifecycleObserver
import tv.mitalin.iptv.util.AccountPrefs
import tv.mitalin.iptv.util.DisplayHelper

class GestureController(
    val activity: AppCompatActivity,
    val playerView: PlayerView,
    val onSpeedHold: () -> Unit,
    val onSpeedRelease: () -> Unit,
    val onSeek: (Long) -> Unit,
    val seekStepMsProvider: () -> Long,
    val canSeekProvider: () -> Boolean,
    val playerCallback: PlayerActivityCallback,
) {
    /**
     * Main-looper handler: the delayed hide runnables are posted here, so their view changes run
     * on the UI thread.
     */
    val handler = Handler(Looper.getMainLooper())
    val audioManager = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    var gestureEnabled = false
    var gesturesEnabled = true

    var startX = 0f
    var volumeLevel = 0.5f
    var brightnessLevel = 0.5f
    var brightnessDelta = 0f
    var seeking = false
    var swipeLocked = false

    var speedHoldActive = false
    /**
     * heldPlayer and savedPlayback together let endSpeedHold return the original playback
     * parameters to the player they were taken from.
     */
    var heldPlayer: Player? = null
    var savedPlayback: PlaybackParameters? = null

    var seekIndicator: LinearLayout? = null
    var seekIconLeft: ImageView? = null
    var seekText: TextView? = null
    var seekIconRight: ImageView? = null
    /**
     * Seek accumulation state for seekBy. Direction starts at 0, so the first seek in either
     * direction always starts a new run.
     */
    var lastSeekDirection = 0
    var accumulatedSeekMs = 0L
    var lastSeekTime = 0L

    /**
     * seekBy cancels this and posts it again 800 ms after each seek, so it fires only after seeks
     * stop.
     */
    val hideSeekRunnable = OverlayAnimRunnable(this, 1)

    var gestureHud: TextView? = null
    var speedHoldIndicator: TextView? = null
    var fingerHeld = false

    var pinchScale = 0f
    var longPressed = false
    var lastTapTime = 0L
    /** Whether the current swipe started on the left half (brightness) or the right (volume). */
    var isLeftSide = false

    val prefs = AccountPrefs(activity)

    // 48dp in pixels
    val touchZonePx = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        48f,
        activity.resources.displayMetrics,
    ).toInt()

    /**
     * Does nothing on TVs, whether the UI mode reports television or the package manager reports
     * the leanback or television feature. Otherwise it creates the overlays before the touch
     * listener can need them.
     */
    fun attachGestures(targetView: View) {
        // The safe cast means a missing service only skips this check, and the feature check below
        // still applies.
        val uiModeManager = activity.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        if (uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) return

        val pm = activity.packageManager
        val isTv = pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
            pm.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
        if (isTv) return

        ensureOverlays()
        targetView.isClickable = true
        targetView.setOnTouchListener(GestureTouchListener(1, this))
    }

    /**
     * Initialised in declaration order, after every property above it, and before gestureDetector
     * and hideHudRunnable further down.
     */
    val scaleDetector = ScaleGestureDetector(activity, ZoomGestureListener(this))

    /** A single tap on the picture shows the controls, or hides them when they show. */
    fun singleTapAction() {
        if (playerView.isControllerFullyVisible) playerView.hideController() else playerView.showController()
    }

    /** A double tap outside the seek zones pauses or resumes playback. */
    fun doubleTapAction() {
        val player = playerView.player ?: return
        if (player.isPlaying) player.pause() else player.play()
        // The label is read after toggling. Media3's play() sets playWhenReady to true and pause()
        // sets it to false, so the HUD names the new state, for example "Play" right after
        // resuming.
        showGestureHud(if (player.playWhenReady) "Play" else "Pause")
    }
    val gestureDetector = GestureDetector(activity, EpgGestureListener(1, this))

    /**
     * Clears the saved state before restoring, so a second call changes nothing. The old
     * parameters go back only if the held player is still the view's player, so a player swapped
     * in meanwhile keeps its own speed. The pill is hidden in every case.
     */
    fun endSpeedHold() {
        val restore = savedPlayback
        val player = heldPlayer
        savedPlayback = null
        heldPlayer = null
        if (restore != null && player === playerView.player && player != null) {
            player.playbackParameters = restore
        }
        speedHoldIndicator?.visibility = View.GONE
    }

    /**
     * Safe to call repeatedly. The speed pill is guarded by its field, while the seek pill and the
     * HUD are first looked up by tag in the content root, so views added earlier are adopted
     * rather than duplicated. Returns early, creating nothing, if the content root is missing.
     */
    fun ensureOverlays() {
        val root = activity.findViewById<FrameLayout>(android.R.id.content) ?: return

        if (speedHoldIndicator == null) {
            speedHoldIndicator = TextView(activity).apply {
                tag = "player_speed_hold_indicator"
                text = "2\u00d7"
                setTextColor(Color.WHITE)
                textSize = 18f
                typeface = Typeface.DEFAULT_BOLD
                gravity = Gravity.CENTER
                val ph = DisplayHelper.dpToPx(activity, 14)
                val pv = DisplayHelper.dpToPx(activity, 6)
                setPadding(ph, pv, ph, pv)
                background = GradientDrawable().apply {
                    cornerRadius = DisplayHelper.dpToPx(activity, 24).toFloat()
                    setColor(0xB310141D.toInt())
                    setStroke(DisplayHelper.dpToPx(activity, 1), 0x80FFFFFF.toInt())
                }
                setShadowLayer(8f, 0f, 0f, Color.BLACK)
                visibility = View.GONE
                importantForAccessibility =
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO
                // Added to the content root, top-centred 40dp below the top edge, and hidden until
                // a speed hold shows it.
                root.addView(
                    this,
                    FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        Gravity.TOP or Gravity.CENTER_HORIZONTAL,
                    ).apply {
                        topMargin = DisplayHelper.dpToPx(activity, 40)
                    },
                )
            }
        }

        // An existing tagged pill is adopted, and its child references are reloaded by their own
        // tags.
        val existingSeek = root.findViewWithTag<LinearLayout>("player_seek_delta_indicator")
        if (existingSeek != null) {
            seekIndicator = existingSeek
            seekIconLeft = existingSeek.findViewWithTag("seek_icon_left")
            seekText = existingSeek.findViewWithTag("seek_text")
            seekIconRight = existingSeek.findViewWithTag("seek_icon_right")
        } else if (seekIndicator == null) {
            val iconSizeDp = 18
            val iconSize = DisplayHelper.dpToPx(activity, iconSizeDp)

            // Both chevrons start hidden. seekBy shows only the one that matches the seek
            // direction.
            val left = ImageView(activity).apply {
                tag = "seek_icon_left"
                setImageDrawable(ChevronDrawable(activity, false))
                visibility = View.GONE
                layoutParams = LinearLayout.LayoutParams(iconSize, iconSize).apply {
                    marginEnd = DisplayHelper.dpToPx(activity, 6)
                }
            }
            val center = TextView(activity).apply {
                tag = "seek_text"
                setTextColor(Color.WHITE)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
                typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
                setShadowLayer(8f, 0f, 0f, 0xCC000000.toInt())
            }
            val right = ImageView(activity).apply {
                tag = "seek_icon_right"
                setImageDrawable(ChevronDrawable(activity, true))
                visibility = View.GONE
                layoutParams = LinearLayout.LayoutParams(iconSize, iconSize).apply {
                    marginStart = DisplayHelper.dpToPx(activity, 6)
                }
            }

            val layout = LinearLayout(activity).apply {
                tag = "player_seek_delta_indicator"
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                val lp = DisplayHelper.dpToPx(activity, 14)
                val pv = DisplayHelper.dpToPx(activity, 6)
                setPadding(lp, pv, lp, pv)
                background = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadius = DisplayHelper.dpToPx(activity, 20).toFloat()
                    setColor(0x990D1017.toInt())
                    setStroke(DisplayHelper.dpToPx(activity, 1), 0x33FFFFFF)
                }
                elevation = DisplayHelper.dpToPx(activity, 20).toFloat()
                visibility = View.GONE
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                addView(left)
                addView(center)
                addView(right)
            }
            root.addView(
                layout,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.TOP or Gravity.CENTER_HORIZONTAL,
                ).apply {
                    topMargin = DisplayHelper.dpToPx(activity, 40)
                },
            )
            seekIndicator = layout
            seekIconLeft = left
            seekText = center
            seekIconRight = right
        }

        // When the HUD already exists it is adopted and the method ends, since the HUD is the last
        // overlay handled.
        val existingHud = root.findViewWithTag<TextView>("player_gesture_hud_pill")
        if (existingHud != null) {
            gestureHud = existingHud
            return
        }

        gestureHud = TextView(activity).apply {
            tag = "player_gesture_hud_pill"
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER
            visibility = View.GONE
            elevation = DisplayHelper.dpToPx(activity, 20).toFloat()
            val ph = DisplayHelper.dpToPx(activity, 18)
            val pv = DisplayHelper.dpToPx(activity, 10)
            setPadding(ph, pv, ph, pv)
            background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = DisplayHelper.dpToPx(activity, 22).toFloat()
                setColor(0xCC10141D.toInt())
                setStroke(DisplayHelper.dpToPx(activity, 1), 0x40FFFFFF)
            }
            root.addView(
                this,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                ).apply {
                    gravity = Gravity.CENTER
                },
            )
        }
    }

    val hideHudRunnable = OverlayAnimRunnable(this, 0)

    /**
     * Does nothing until ensureOverlays has created the HUD. Each call cancels the pending hide
     * and posts a new one 1100 ms later, so calls at 0 and 500 ms keep the pill up until 1600 ms.
     * The 120 ms fade-in runs only when the HUD was not already visible. Otherwise alpha is set
     * straight to 1.
     */
    fun showGestureHud(text: String) {
        val hud = gestureHud ?: return
        handler.removeCallbacks(hideHudRunnable)
        hud.text = text
        if (hud.visibility != View.VISIBLE) {
            hud.alpha = 0f
            hud.visibility = View.VISIBLE
            hud.animate().alpha(1f).setDuration(120L).start()
        } else {
            hud.alpha = 1f
        }
        handler.postDelayed(hideHudRunnable, 1100)
    }

    companion object {
        // Repeated seeks in the same direction within 800 ms add up in the indicator.
        fun seekBy(controller: GestureController, direction: Int) {
            // The step is at least one second, so a provider that returns 0 or 500 still seeks
            // 1000 ms.
            val stepMs = controller.seekStepMsProvider().coerceAtLeast(1000L)
            val now = SystemClock.uptimeMillis()
            // Example with 10 s steps: +1 at t=0 shows "+10s", and +1 again at t=600 shows "+20s".
            // A further +1 at t=1500 (900 ms later) or a -1 at any time restarts at 10 s.
            val sameDirection = controller.lastSeekDirection == direction && (now - controller.lastSeekTime) <= 800L
            controller.lastSeekDirection = direction
            controller.accumulatedSeekMs = if (sameDirection) controller.accumulatedSeekMs + stepMs else stepMs
            controller.lastSeekTime = now
            // onSeek gets only this step's signed delta. The accumulated total affects only the
            // label.
            controller.onSeek(direction * stepMs)

            val total = controller.accumulatedSeekMs

            // Called on every seek, so the indicator exists even if attachGestures never ran.
            controller.ensureOverlays()
            val ind = controller.seekIndicator
            val tv = controller.seekText
            if (ind != null && tv != null) {
                // Whole seconds with integer division, for example 12500 ms shows "12s". Any
                // direction that is not above zero gets a minus sign.
                val seconds = (total / 1000).coerceAtLeast(1L)
                tv.text = "${if (direction > 0) "+" else "-"}${seconds}s"
                controller.seekIconLeft?.visibility = if (direction < 0) View.VISIBLE else View.GONE
                controller.seekIconRight?.visibility = if (direction > 0) View.VISIBLE else View.GONE

                // Any running alpha animation is cancelled first, so it cannot override the alpha
                // set next.
                ind.animate().cancel()
                if (ind.visibility != View.VISIBLE) {
                    ind.alpha = 0f
                    ind.visibility = View.VISIBLE
                    ind.animate().alpha(1f).setDuration(100L).start()
                } else {
                    ind.alpha = 1f
                }
            }
            // The hide delay matches the 800 ms accumulation window, so the pill stays up for as
            // long as seeks keep adding up.
            controller.handler.removeCallbacks(controller.hideSeekRunnable)
            controller.handler.postDelayed(controller.hideSeekRunnable, 800L)
        }

        // -1 for the left 40% of the player, 1 for the right 40%, 0 for the middle.
        fun zoneForX(controller: GestureController, x: Float): Int {
            // The width is floored at 1 so an unmeasured view of width 0 doesn't divide by zero.
            // With width 1000, x=400 gives -1, x=500 gives 0 and x=600 gives 1, since both
            // boundaries are inclusive.
            val width = controller.playerView.width.coerceAtLeast(1)
            val fraction = x / width
            return when {
                fraction <= 0.4f -> -1
                fraction >= 0.6f -> 1
                else -> 0
            }
        }
    }

    /**
     * Runs after every property initializer and registers a lifecycle observer that gets this
     * controller.
     */
    init {
        activity.lifecycle.addObserver(ScreenLifecycleObserver(2, this))
    }
}
