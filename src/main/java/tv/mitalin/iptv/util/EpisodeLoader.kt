/*
 * Wraps a media period so a hook runs when that period finishes preparing, while every other call
 * passes straight through to it. During prepare the wrapper registers itself as the wrapped
 * period's callback and relays each callback to the player's callback with itself as the source,
 * so the player deals only with the wrapper. prepare has to be called before anything reaches the
 * player's callback.
 */
package tv.mitalin.iptv.util

import androidx.media3.common.StreamKey
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.LoadingInfo
import androidx.media3.exoplayer.SeekParameters
import androidx.media3.exoplayer.source.MediaPeriod
import androidx.media3.exoplayer.source.SampleStream
import androidx.media3.exoplayer.source.TrackGroupArray
import androidx.media3.exoplayer.trackselection.ExoTrackSelection

/**
 * The period PeriodWrappingMediaSource hands out: every call goes to [wrapped], and
 * [onPeriodLoaded] runs each time the wrapped period reports it is prepared, before the player
 * hears of it.
 */
@UnstableApi
class EpisodeLoader(
    val wrapped: MediaPeriod,
    private val onPeriodLoaded: () -> Unit
) : MediaPeriod, MediaPeriod.Callback {
    /**
     * Null until prepare runs; a callback arriving earlier is dropped by the safe calls below.
     */
    private var callback: MediaPeriod.Callback? = null

    /**
     * The callback is stored before the wrapped period is prepared, so it is already in place if
     * the wrapped period reports onPrepared during this call.
     */
    override fun prepare(callback: MediaPeriod.Callback, positionUs: Long) {
        this.callback = callback
        wrapped.prepare(this, positionUs)
    }

    /**
     * The player's callback gets this wrapper, not the wrapped period, since the wrapper is the
     * period the player holds.
     */
    override fun onPrepared(mediaPeriod: MediaPeriod) {
        onPeriodLoaded()
        callback?.onPrepared(this)
    }

    /**
     * Relayed with the wrapper as the source for the same reason.
     */
    override fun onContinueLoadingRequested(source: MediaPeriod) {
        callback?.onContinueLoadingRequested(this)
    }

    override fun maybeThrowPrepareError() = wrapped.maybeThrowPrepareError()

    override fun getTrackGroups(): TrackGroupArray = wrapped.trackGroups

    override fun getStreamKeys(trackSelections: List<ExoTrackSelection>): List<StreamKey> =
        wrapped.getStreamKeys(trackSelections)

    override fun selectTracks(
        selections: Array<out ExoTrackSelection?>,
        mayRetainStreamFlags: BooleanArray,
        streams: Array<SampleStream?>,
        streamResetFlags: BooleanArray,
        positionUs: Long
    ): Long = wrapped.selectTracks(selections, mayRetainStreamFlags, streams, streamResetFlags, positionUs)

    override fun discardBuffer(positionUs: Long, toKeyframe: Boolean) =
        wrapped.discardBuffer(positionUs, toKeyframe)

    override fun readDiscontinuity(): Long = wrapped.readDiscontinuity()

    override fun seekToUs(positionUs: Long): Long = wrapped.seekToUs(positionUs)

    override fun getAdjustedSeekPositionUs(positionUs: Long, seekParameters: SeekParameters): Long =
        wrapped.getAdjustedSeekPositionUs(positionUs, seekParameters)

    override fun getBufferedPositionUs(): Long = wrapped.bufferedPositionUs

    override fun getNextLoadPositionUs(): Long = wrapped.nextLoadPositionUs

    override fun continueLoading(loadingInfo: LoadingInfo): Boolean = wrapped.continueLoading(loadingInfo)

    override fun isLoading(): Boolean = wrapped.isLoading

    override fun reevaluateBuffer(positionUs: Long) = wrapped.reevaluateBuffer(positionUs)
}
