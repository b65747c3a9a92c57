package tv.mitalin.iptv.util

import android.net.Uri
import androidx.media3.common.DataReader
import androidx.media3.common.Format
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.extractor.TrackOutput

/**
 * Forwards every call to the delegate, noting in [CaptionFallbacks] that the stream at
 * [sourceUri] carries in-band captions each time a caption sample completes.
 */
internal class CaptionScanningTrackOutput(
    private val delegate: TrackOutput,
    private val sourceUri: Uri
) : TrackOutput {
    override fun format(format: Format) = delegate.format(format)

    override fun sampleData(input: DataReader, length: Int, allowEndOfInput: Boolean, sampleDataPart: Int): Int =
        delegate.sampleData(input, length, allowEndOfInput, sampleDataPart)

    override fun sampleData(data: ParsableByteArray, length: Int, sampleDataPart: Int) =
        delegate.sampleData(data, length, sampleDataPart)

    override fun sampleMetadata(timeUs: Long, flags: Int, size: Int, offset: Int, cryptoData: TrackOutput.CryptoData?) {
        // Empty samples carry no caption bytes and are not counted.
        if (size > 0) CaptionFallbacks.noteCaptionSample(sourceUri.toString())
        delegate.sampleMetadata(timeUs, flags, size, offset, cryptoData)
    }
}
