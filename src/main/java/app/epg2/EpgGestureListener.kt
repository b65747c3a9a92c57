/*
 * Turns touch gestures into actions on a target chosen by mode: with mode 0 it is an EPG timeline
 * row, where taps select segments and horizontal drags shift the timeline; otherwise it is a
 * player GestureController. For the player, onDown records the touch origin, starting levels and
 * which swipes are allowed, and the later callbacks read that state. Taps extend seek bursts, and
 * a long press holds double speed. All state lives on the target, so onDown must run first in each
 * gesture.
 */
package app.epg2

import android.media.AudioManager
import android.os.SystemClock
import android.util.TypedValue
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import app.player.GestureController
import tv.mitalin.iptv.ui.epg.EpgTimelineRowView
import kotlin.math.abs
import kotlin.math.roundToInt

public class EpgGestureListener(public val mode: Int, public val target: Any) : GestureDetector.SimpleOnGestureListener() {
    override fun onDown(e: MotionEvent): Boolean = when (mode) {
        0 -> true
        else -> with(target as GestureController) {
            speedHoldActive = false
            seeking = false
            fingerHeld = false
            startX = e.y
            pinchScale = e.x
            // Edge bands are 12dp at the sides and 24dp at the top and bottom, truncated to
            // pixels; at density 2.75 that is 33 and 66 px. A touch inside a band turns off both
            // swipe features below.
            val edge = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f, activity.resources.displayMetrics).toInt().toFloat()
            val corner = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24f, activity.resources.displayMetrics).toInt().toFloat()
            // Touches along the edges of a large enough view are left to the system.
            longPressed = playerView.width > edge * 4 &&
                playerView.height > corner * 4 &&
                (e.x < edge || e.x > playerView.width - edge ||
                    e.y < corner || e.y > playerView.height - corner)
            // Channel swipe also needs a playerCallback and its own preference, which defaults to
            // off; the brightness and volume swipe defaults to on.
            gestureEnabled = if (prefs.prefs.getBoolean("playback_swipe_controls", true) && playerCallback != null && !longPressed) prefs.prefs.getBoolean("playback_swipe_channels", false) else false
            gesturesEnabled = if (prefs.prefs.getBoolean("playback_swipe_controls", true) && !longPressed) prefs.prefs.getBoolean("playback_swipe_brightness_volume", true) else false
            if (gesturesEnabled) {
                brightnessDelta = 0f
                isLeftSide = e.x < playerView.width / 2f
                // Levels are captured once per gesture so that onScroll applies an offset from
                // them: volumeLevel takes the window brightness, or 0.5 when it is negative, and
                // brightnessLevel takes the music volume as a fraction of its maximum.
                volumeLevel = activity.window.attributes.screenBrightness.let { if (0f <= it) it else 0.5f }
                val audioMgr = audioManager
                val max = audioMgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
                brightnessLevel = audioMgr.getStreamVolume(AudioManager.STREAM_MUSIC) / max.toFloat()
            }
            true
        }
    }

    override fun onSingleTapUp(e: MotionEvent): Boolean = when (mode) {
        0 -> {
            with(target as EpgTimelineRowView) {
                // The click callback fires even when no segment is hit, reporting the previous
                // selection, or a null programme if selectedIndex is out of range.
                val idx = EpgTimelineRowView.segmentIndexAt(this, e.x)
                if (idx != -1) { selectedIndex = idx; notifySelectionChanged(); invalidate() }
                callbacks.onSegmentClicked(segments.getOrNull(selectedIndex)?.programme, selectedStart(), selectedEnd())
            }
            true
        }
        else -> with(target as GestureController) {
            val now = SystemClock.uptimeMillis()
            val side = GestureController.zoneForX(this, e.x)
            // Within 800 ms of the last seek, a tap in the same zone seeks again and stamps
            // lastTapTime. A tap in another zone ends the burst and returns false.
            if (canSeekProvider() && lastSeekDirection != 0 && now - lastSeekTime <= 800L) {
                if (side == lastSeekDirection) {
                    lastTapTime = now; GestureController.seekBy(this, side); true
                } else {
                    handler.removeCallbacks(hideSeekRunnable)
                    lastSeekDirection = 0
                    accumulatedSeekMs = 0L
                    seekIndicator?.visibility = View.GONE
                    false
                }
            } else false
        }
    }

    override fun onDoubleTap(e: MotionEvent): Boolean = when (mode) {
        1 -> with(target as GestureController) {
            val side = GestureController.zoneForX(this, e.x)
            if (side == 0 || !canSeekProvider()) {
                handler.removeCallbacks(hideSeekRunnable)
                lastSeekDirection = 0
                accumulatedSeekMs = 0L
                seekIndicator?.visibility = View.GONE
                doubleTapAction()
            } else GestureController.seekBy(this, side)
            true
        }
        else -> super.onDoubleTap(e)
    }

    override fun onSingleTapConfirmed(e: MotionEvent): Boolean = when (mode) {
        1 -> with(target as GestureController) {
            val now = SystemClock.uptimeMillis()
            // Skipped during a seek burst, or within 600 ms of a tap that extended one, so seeking
            // taps don't also trigger the single-tap action.
            if ((lastSeekDirection == 0 || now - lastSeekTime > 800L) &&
                now - lastTapTime > 600L
            ) singleTapAction()
            true
        }
        else -> super.onSingleTapConfirmed(e)
    }

    override fun onLongPress(e: MotionEvent) {
        when (mode) {
            0 -> {
                with(target as EpgTimelineRowView) {
                    val idx = EpgTimelineRowView.segmentIndexAt(this, e.x)
                    if (idx != -1) { selectedIndex = idx; notifySelectionChanged(); invalidate() }
                }
                (target as EpgTimelineRowView).callbacks.onSegmentLongClicked()
            }
            else -> with(target as GestureController) {
                val player = playerView.player ?: return
                // The hold starts only for a playing, seekable item, outside a swipe or pinch, and
                // only once. heldPlayer marks the hold, and savedPlayback keeps the previous
                // parameters.
                if (speedHoldActive || scaleDetector.isInProgress || !player.isCurrentMediaItemSeekable || !player.isPlaying) return
                if (this.heldPlayer != null) return
                this.heldPlayer = player
                savedPlayback = player.playbackParameters
                player.setPlaybackSpeed(2f)
                speedHoldIndicator?.visibility = View.VISIBLE
            }
        }
    }

    override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dyRaw: Float): Boolean = when (mode) {
        0 -> {
            // Only mostly horizontal drags are claimed, and the parent is kept from intercepting
            // them. For example, an offset of 300 px at 5 px per minute is 60 minutes; times 60,
            // that adds 3600 to timelineStart.
            if (abs(dx) > abs(dyRaw)) {
                (target as EpgTimelineRowView).parent?.requestDisallowInterceptTouchEvent(true)
                val ppm = (target as EpgTimelineRowView).pixelsPerMinute.takeIf { it > 0f } ?: 1f
                val off = ((target as EpgTimelineRowView).scrollOffset + dx.toInt()).coerceAtLeast(0)
                val mins = (off / ppm * 60f).toLong()
                (target as EpgTimelineRowView).callbacks.onHorizontalShift((target as EpgTimelineRowView).timelineStart + mins)
                true
            } else false
        }
        else -> with(target as GestureController) {
            if (scaleDetector.isInProgress || fingerHeld) return false
            if (seeking) return true
            val horiz = abs(e2.x - pinchScale)
            // Uses total travel since onDown: for example, 100 px across and 50 px down passes
            // both the 1.3× test and the 6 px test.
            if (!speedHoldActive && gestureEnabled && horiz > abs(e2.y - startX) * 1.3f && horiz > 6f) {
                seeking = true
                return true
            }
            if (!gesturesEnabled) return false
            // Until speedHoldActive is set, each scroll step must itself be more than 1.3 times
            // its horizontal step and more than 6 px. After that, these checks are skipped.
            if (!speedHoldActive && abs(dyRaw) <= abs(dx) * 1.3f || !speedHoldActive && abs(dyRaw) <= 6f) return false
            if (!speedHoldActive) { speedHoldActive = true }
            val a = activity
            val h = playerView.height.coerceAtLeast(1)
            // dyRaw is positive for upward movement. The range is 65% of the view height, capped
            // at 360dp: for a 1000 px view at density 2 it is 650, so a 325 px drag gives frac
            // 0.5.
            brightnessDelta += dyRaw
            val range = (h * 0.65f).coerceAtMost(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 360f, a.resources.displayMetrics).toInt().toFloat()).coerceAtLeast(1f)
            val frac = (brightnessDelta / range).coerceIn(-1f, 1f)
            if (isLeftSide) {
                val b = (volumeLevel + frac).coerceIn(0.05f, 1f)
                with(a.window) { attributes = attributes.apply { screenBrightness = b } }
                showGestureHud("Brightness: ${(b * 100).roundToInt()}%")
            } else {
                val am = audioManager
                val vol = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
                val lvl = (brightnessLevel + frac).coerceIn(0f, 1f)
                // With a maximum of 15 and a level of 0.5, 7.5 rounds to step 8. Flags 0 shows no
                // system volume panel.
                am.setStreamVolume(AudioManager.STREAM_MUSIC, (vol * lvl).roundToInt().coerceIn(0, vol), 0)
                showGestureHud("Volume: ${(lvl * 100).roundToInt()}%")
            }
            true
        }
    }
}
