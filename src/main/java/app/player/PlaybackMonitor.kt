package app.player

import android.os.SystemClock
import androidx.media3.common.Player
import tv.mitalin.iptv.ui.player.PlayerActivity

/**
 * Watches a live stream that reports itself ready and playing: when its position has not moved
 * between two checks the stream has stalled, and the player falls back to another source of the
 * channel. One monitor runs at a time.
 */
object PlaybackMonitor {
    private const val CHECK_INTERVAL_MS = 10_000L

    /** When the last check ran (elapsed realtime), 0 when no monitor runs. */
    @Volatile var lastTickMs = 0L

    private var task: Runnable? = null
    private var lastPositionMs = -1L

    fun cancel(activity: PlayerActivity) {
        task?.let { activity.mainHandler.removeCallbacks(it) }
        task = null
        lastPositionMs = -1L
    }

    fun start(activity: PlayerActivity) {
        cancel(activity)
        val check = object : Runnable {
            override fun run() {
                if (task !== this) return
                if (activity.isFinishing || activity.isDestroyed || !activity.monitoringActive || !activity.shouldMonitorPlayback()) {
                    task = null
                    lastTickMs = 0L
                    return
                }
                lastTickMs = SystemClock.elapsedRealtime()
                val exo = activity.player
                if (exo != null && exo.playWhenReady && exo.playbackState == Player.STATE_READY) {
                    val position = exo.currentPosition
                    if (position == lastPositionMs) {
                        lastPositionMs = -1L
                        activity.handleStreamFailure(exo)
                    } else {
                        lastPositionMs = position
                    }
                } else {
                    lastPositionMs = -1L
                }
                activity.mainHandler.postDelayed(this, CHECK_INTERVAL_MS)
            }
        }
        task = check
        activity.mainHandler.postDelayed(check, CHECK_INTERVAL_MS)
    }
}
