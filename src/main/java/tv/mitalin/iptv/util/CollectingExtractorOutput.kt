/*
 * Gathers an extractor's output by track id, making one sample-collecting track per id. Seek maps
 * and the end-of-tracks signal are ignored.
 */
package tv.mitalin.iptv.util

import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.SeekMap
import androidx.media3.extractor.TrackOutput
import java.util.ArrayList
import java.util.LinkedHashMap

internal class CollectingExtractorOutput(
    private val tracks: LinkedHashMap<Int, SampleCollectingTrackOutput>
) : ExtractorOutput {
    /**
     * A repeated id returns the existing collector, so its samples keep accumulating in one list.
     */
    override fun track(id: Int, type: Int): TrackOutput = tracks.getOrPut(id) { SampleCollectingTrackOutput(type, ArrayList()) }
    override fun endTracks() = Unit
    override fun seekMap(seekMap: SeekMap) = Unit
}
