package tv.mitalin.iptv.util

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.SeekMap
import androidx.media3.extractor.TrackOutput

/**
 * Forwards every call to the delegate. Only the TrackOutput returned for each track is wrapped,
 * according to its type.
 */
class TrackRoutingExtractorOutput(
    private val delegate: ExtractorOutput,
    private val migrateAudio: Boolean,
    private val sourceUri: Uri,
    private val observeInBandCaptions: Boolean,
    private val subtitleSink: ContinuousTimestampAdjuster?
) : ExtractorOutput {

    override fun endTracks() {
        delegate.endTracks()
    }

    override fun seekMap(seekMap: SeekMap) {
        delegate.seekMap(seekMap)
    }

    override fun track(id: Int, type: Int): TrackOutput {
        // Audio and video are wrapped for processing; text may be scanned for captions and rebased.
        val output = delegate.track(id, type)
        val adjuster = subtitleSink
        return when (type) {
            // Audio and video are always wrapped, even when no adjuster is given.
            C.TRACK_TYPE_AUDIO, C.TRACK_TYPE_VIDEO -> EnhancedTrackOutput(
                output,
                type,
                migrateAudio,
                adjuster
            )

            C.TRACK_TYPE_TEXT -> {
                val base =
                    if (observeInBandCaptions) CaptionScanningTrackOutput(output, sourceUri) else output
                if (adjuster != null) {
                    RebasingTrackOutput(base, C.TRACK_TYPE_TEXT, adjuster)
                } else {
                    base
                }
            }

            else -> output
        }
    }
}
