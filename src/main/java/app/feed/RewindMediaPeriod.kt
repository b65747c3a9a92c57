/*
 * Wraps a child MediaPeriod and forwards nearly every call to it, while trimming what the child
 * keeps behind the playhead so that up to state.mode seconds stay available for rewinding.
 * discardBuffer, continueLoading and reevaluateBuffer each store the player's latest position in
 * targetPositionUs and then run updateBuffer. updateBuffer moves the retained start, halves the
 * window when the allocator nears the byte budget, publishes the start as writeTimeUs and asks
 * RewindMediaSource for a throttled timeline refresh. Callbacks from the child are re-sent with
 * this wrapper as the source.
 */
package app.feed

import android.annotation.SuppressLint
import androidx.media3.common.C
import androidx.media3.exoplayer.LoadingInfo
import androidx.media3.exoplayer.SeekParameters
import androidx.media3.exoplayer.source.MediaPeriod
import androidx.media3.exoplayer.source.SampleStream
import androidx.media3.exoplayer.source.TrackGroupArray
import androidx.media3.exoplayer.trackselection.ExoTrackSelection
import androidx.media3.exoplayer.upstream.Allocator
import kotlin.math.max

@SuppressLint("UnsafeOptInUsageError")
class RewindMediaPeriod(
    private val rewindSource: RewindMediaSource,
    val mediaPeriod: MediaPeriod,
    private val allocator: Allocator,
    private var targetPositionUs: Long
) : MediaPeriod, MediaPeriod.Callback {

    /**
     * Set by prepare; until then the null-safe calls below drop any callback from the child.
     */
    private var callback: MediaPeriod.Callback? = null

    // Left boundary of the retained buffer; it only ever moves forward.
    private var bufferedUntilUs: Long = targetPositionUs

    /**
     * The wrapper registers itself as the child's callback, so onPrepared and
     * onContinueLoadingRequested pass through here before reaching the player.
     */
    override fun prepare(callback: MediaPeriod.Callback, positionUs: Long) {
        this.callback = callback
        mediaPeriod.prepare(this, positionUs)
    }

    override fun maybeThrowPrepareError() {
        mediaPeriod.maybeThrowPrepareError()
    }

    override fun getTrackGroups(): TrackGroupArray {
        return mediaPeriod.trackGroups
    }

    override fun selectTracks(
        selections: Array<out ExoTrackSelection?>,
        mayRetainStreamFlags: BooleanArray,
        streams: Array<out SampleStream?>,
        streamResetFlags: BooleanArray,
        positionUs: Long
    ): Long {
        return mediaPeriod.selectTracks(
            selections,
            mayRetainStreamFlags,
            streams,
            streamResetFlags,
            positionUs
        )
    }

    override fun discardBuffer(positionUs: Long, toKeyframe: Boolean) {
        // This is called by the player to clean up behind.
        // We want to keep the player's view updated, but we control the real underlying discard.
        targetPositionUs = positionUs
        val seekable = rewindSource.state.seekable
        if (seekable) {
            // Example: with mode 30 and position 100 s, rewindUs is 30,000,000 and targetLimit is
            // 70 s; if bufferedUntilUs is 60 s, the child discards everything before 70 s.
            // targetLimit can be negative here early on, and max with bufferedUntilUs keeps the
            // discard point at or after the retained start.
            val rewindUs = rewindSource.state.mode * 1_000_000L
            val targetLimit = targetPositionUs - rewindUs
            val basePos = max(bufferedUntilUs, targetLimit)
            // When seekable, keep up to the rewind window behind the player's position.
            mediaPeriod.discardBuffer(basePos, true)
        } else {
            // When not seekable, discard up to the player's position.
            val basePos = max(bufferedUntilUs, positionUs)
             mediaPeriod.discardBuffer(basePos, true)
        }

        // Also update buffer generally
        updateBuffer()
    }

    override fun readDiscontinuity(): Long {
        return mediaPeriod.readDiscontinuity()
    }

    override fun seekToUs(positionUs: Long): Long {
        return mediaPeriod.seekToUs(positionUs)
    }

    override fun getAdjustedSeekPositionUs(positionUs: Long, seekParameters: SeekParameters): Long {
        return mediaPeriod.getAdjustedSeekPositionUs(positionUs, seekParameters)
    }

    override fun getBufferedPositionUs(): Long {
        return mediaPeriod.bufferedPositionUs
    }

    override fun getNextLoadPositionUs(): Long {
        return mediaPeriod.nextLoadPositionUs
    }

    override fun continueLoading(loadingInfo: LoadingInfo): Boolean {
        // The window is moved and the memory check runs before the child decides whether to load
        // more data.
        targetPositionUs = loadingInfo.playbackPositionUs
        updateBuffer()
        return mediaPeriod.continueLoading(loadingInfo)
    }

    override fun reevaluateBuffer(positionUs: Long) {
        // Same order as continueLoading: update the window from the new position first, then let
        // the child reevaluate.
        targetPositionUs = positionUs
        updateBuffer()
        mediaPeriod.reevaluateBuffer(positionUs)
    }

    override fun isLoading(): Boolean {
        return mediaPeriod.isLoading
    }

    // MediaPeriod.Callback implementation
    override fun onContinueLoadingRequested(source: MediaPeriod) {
        callback?.onContinueLoadingRequested(this)
    }

    override fun onPrepared(period: MediaPeriod) {
        // Preparation turns the shared state back on after releasePeriod's reset has turned it
        // off.
        rewindSource.state.enabled = true
        callback?.onPrepared(this)
    }

    private fun updateBuffer() {
        // Only real times are stored, so END_OF_SOURCE and UNSET never reach lastUpdateUs, which
        // RewindMediaSource compares with writeTimeUs.
        val actualReadPos = mediaPeriod.bufferedPositionUs
        if (actualReadPos != C.TIME_END_OF_SOURCE && actualReadPos != C.TIME_UNSET) {
            rewindSource.state.lastUpdateUs = actualReadPos
        }

        val rewindUs = rewindSource.state.mode * 1_000_000L
        // Clamped at zero, so a position still inside the first window length leaves the start at
        // 0 instead of a negative time.
        val targetLimit = (targetPositionUs - rewindUs).coerceAtLeast(0)

        // Left boundary follows the start of the rewind window (targetLimit)
        bufferedUntilUs = max(bufferedUntilUs, targetLimit)

        // Memory Check
        val currentAllocated = allocator.totalBytesAllocated
        val maxBytes = rewindSource.state.bufferBytes

        // Example: with bufferBytes at 64 MiB the cut starts at 48 MiB allocated. A position of
        // 100 s and bufferedUntilUs of 70 s give a 30 s window and a cutAmount of 15 s, so the
        // start moves to 85 s and the child drops everything before it. Later calls halve the
        // window again while usage stays high.
        if (currentAllocated >= maxBytes * 3 / 4) {
             val currentWindow = (targetPositionUs - bufferedUntilUs).coerceAtLeast(0)
             val cutAmount = currentWindow / 2
             bufferedUntilUs = max(bufferedUntilUs, targetPositionUs - cutAmount)
             
             // Force underlying discard
             mediaPeriod.discardBuffer(bufferedUntilUs, true)
        }
        
        // Publishing the start as writeTimeUs lets refreshTimeline stretch the window back to it;
        // with force false, the refresh happens at most once per 500 ms.
        rewindSource.state.writeTimeUs = bufferedUntilUs
        allocator.totalBytesAllocated
        rewindSource.refreshTimeline(force = false)
    }
}
