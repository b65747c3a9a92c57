package tv.mitalin.iptv.util

import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.hls.HlsMediaChunkExtractor
import androidx.media3.extractor.ExtractorInput
import androidx.media3.extractor.ExtractorOutput

/**
 * A reusable HLS chunk extractor whose audio, video and text tracks are rebased through one
 * [timestampAdjuster] that lives as long as the wrapper and every extractor it recreates.
 */
@UnstableApi
class ReusableExtractorWrapper(
    private val delegate: HlsMediaChunkExtractor,
    @JvmField val timestampAdjuster: ContinuousTimestampAdjuster
) : HlsMediaChunkExtractor {

    override fun init(extractorOutput: ExtractorOutput) {
        delegate.init(ExtractorOutputWrapper(extractorOutput, this))
    }

    override fun read(extractorInput: ExtractorInput): Boolean = delegate.read(extractorInput)

    override fun isPackedAudioExtractor(): Boolean = delegate.isPackedAudioExtractor

    override fun isReusable(): Boolean = delegate.isReusable

    // The recreated extractor keeps the same adjuster, so timestamps stay continuous.
    override fun recreate(): HlsMediaChunkExtractor =
        ReusableExtractorWrapper(delegate.recreate(), timestampAdjuster)

    override fun onTruncatedSegmentParsed() = delegate.onTruncatedSegmentParsed()
}
