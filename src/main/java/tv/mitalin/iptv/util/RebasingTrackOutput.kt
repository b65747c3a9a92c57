/*
 * Wraps a TrackOutput and passes formats and sample bytes through unchanged, while each sample
 * timestamp goes through the shared rebaser with this track's index before it reaches the
 * delegate.
 */
package tv.mitalin.iptv.util

import androidx.media3.common.DataReader
import androidx.media3.common.Format
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.extractor.TrackOutput

internal class RebasingTrackOutput(
    private val delegate: TrackOutput,
    private val trackIndex: Int,
    private val rebaser: ContinuousTimestampAdjuster
) : TrackOutput {
    override fun format(format: Format) = delegate.format(format)
    override fun sampleData(input: DataReader, length: Int, allowEndOfInput: Boolean, sampleDataPart: Int): Int =
        delegate.sampleData(input, length, allowEndOfInput, sampleDataPart)
    override fun sampleData(data: ParsableByteArray, length: Int, sampleDataPart: Int) =
        delegate.sampleData(data, length, sampleDataPart)
    /**
     * Only the time changes. Flags, size, offset and crypto data pass as given, so the delegate's
     * byte accounting stays aligned.
     */
    override fun sampleMetadata(timeUs: Long, flags: Int, size: Int, offset: Int, cryptoData: TrackOutput.CryptoData?) =
        delegate.sampleMetadata(rebaser.adjust(trackIndex, timeUs), flags, size, offset, cryptoData)
}
