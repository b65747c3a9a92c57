package tv.mitalin.iptv.util

import androidx.media3.common.C
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.trackselection.ExoTrackSelection
import androidx.media3.exoplayer.upstream.DefaultAllocator

/**
 * [DefaultLoadControl] with a fixed target buffer size in bytes, capped at [Int.MAX_VALUE].
 */
class CustomLoadControl(
    minMs: Int, maxMs: Int, playbackMs: Int, rebufferMs: Int, backBufferMs: Int, val maxBytes: Long
) : DefaultLoadControl(
    // The same buffer durations serve streaming and local playback.
    DefaultAllocator(true, 65536, 64), minMs, minMs, maxMs, maxMs, playbackMs, playbackMs, rebufferMs, rebufferMs,
    C.LENGTH_UNSET, true, true, backBufferMs, false
) {
    /**
     * Ignores the track selections and always returns the configured byte target.
     */
    override fun calculateTargetBufferBytes(trackSelectionArray: Array<ExoTrackSelection>): Int {
        val bytes = maxBytes
        // Example: a 3 GiB maxBytes is clamped to Int.MAX_VALUE, because toInt would wrap it to a
        // negative value.
        return if (bytes > Int.MAX_VALUE) Int.MAX_VALUE else bytes.toInt()
    }
}
