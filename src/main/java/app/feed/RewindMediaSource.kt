/*
 * Wraps a child MediaSource and republishes its timeline with the first window stretched back over
 * the range that RewindMediaPeriod still holds. Each child timeline is stored and republished at
 * once. Periods then call refreshTimeline without force, so the 500 ms throttle applies. The start
 * of the kept range comes from RewindState.writeTimeUs, and the extension goes to RewindTimeline
 * as rightBias.
 */
package app.feed

import android.annotation.SuppressLint
import android.os.SystemClock
import androidx.media3.common.Timeline
import androidx.media3.exoplayer.source.MediaPeriod
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.WrappingMediaSource
import androidx.media3.exoplayer.upstream.Allocator
import kotlin.math.min

/**
 * A wrapping media source that exposes the locally buffered part of a live stream in its timeline.
 */
@SuppressLint("UnsafeOptInUsageError")
class RewindMediaSource(
    delegate: MediaSource,
    val state: RewindState
) : WrappingMediaSource(delegate) {

    private var timeline: Timeline? = null
    private var lastRefreshTimeMs: Long = 0L

    fun refreshTimeline(force: Boolean) {
        // Nothing is published before the child's first timeline arrives through
        // onChildSourceInfoRefreshed.
        val tl = timeline ?: return

        val now = SystemClock.elapsedRealtime()
        // Throttle updates to at most one every 500 ms unless forced
        if (!force && now - lastRefreshTimeMs < 500) return
        lastRefreshTimeMs = now
        
        if (tl.isEmpty) {
            refreshSourceInfo(tl)
            return
        }

        val window = tl.getWindow(0, Timeline.Window())
        
        state.seekable = window.isSeekable
        val rawStart = window.positionInFirstPeriodUs
        val ret = window.isLive()

        var basePosition = rawStart

        // Example: for a single-period live window starting at 120 s, with writeTimeUs at 90 s and
        // lastUpdateUs at 125 s, basePosition becomes 90 s and rightBias 30 s. If lastUpdateUs has
        // not passed writeTimeUs, or the window is not live, rightBias stays 0.
        if (tl.periodCount == 1) {
            if (ret) {
                if (state.lastUpdateUs > state.writeTimeUs) {
                    basePosition = min(basePosition, state.writeTimeUs.coerceAtLeast(0))
                }
            }
        }

        val rightBias = (rawStart - basePosition)

        state.startTimeUs = basePosition

        val newTimeline = RewindTimeline(tl, rightBias)
        refreshSourceInfo(newTimeline)
    }

    override fun onChildSourceInfoRefreshed(newTimeline: Timeline) {
        timeline = newTimeline
        // A new child timeline is always reported
        refreshTimeline(force = true)
    }

    override fun createPeriod(id: MediaSource.MediaPeriodId, allocator: Allocator, startPositionUs: Long): MediaPeriod {
        val p = mediaSource.createPeriod(id, allocator, startPositionUs)
        return RewindMediaPeriod(
            this,
            p,
            allocator,
            startPositionUs
        )
    }

    override fun releasePeriod(mediaPeriod: MediaPeriod) {
        // Only periods made by createPeriod are accepted; the cast fails for any other type. The
        // reset zeroes the shared times and marks the state disabled until the next onPrepared.
        val proxy = mediaPeriod as RewindMediaPeriod
        mediaSource.releasePeriod(proxy.mediaPeriod)
        state.reset()
    }

}
