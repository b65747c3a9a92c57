package tv.mitalin.iptv.util

import androidx.media3.common.C
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.SeekMap
import androidx.media3.extractor.TrackOutput
import tv.mitalin.iptv.util.ReusableExtractorWrapper

/**
 * Every callback goes straight to the delegate; only track() can return a different output.
 */
class ExtractorOutputWrapper(
    private val delegate: ExtractorOutput, private val handlerHolder: ReusableExtractorWrapper,
) : ExtractorOutput {
    override fun endTracks() = delegate.endTracks()
    override fun seekMap(seekMap: SeekMap) = delegate.seekMap(seekMap)
    override fun track(id: Int, type: Int): TrackOutput {
        // The delegate always creates the track first, so it sees every id and type, wrapped or
        // not.
        val inner = delegate.track(id, type)
        // Audio, video and text tracks are wrapped with the holder's shared timestamp adjuster;
        // every other track type is returned unchanged.
        return when (type) {
            // The cast throws if the holder's adjuster is not a TimestampAdjuster.
            C.TRACK_TYPE_AUDIO, C.TRACK_TYPE_VIDEO, C.TRACK_TYPE_TEXT ->
                RebasingTrackOutput(inner, type, handlerHolder.timestampAdjuster as ContinuousTimestampAdjuster)
            else -> inner
        }
    }
}
