package tv.mitalin.iptv.util

import android.net.Uri
import androidx.media3.common.Format
import androidx.media3.common.util.TimestampAdjuster
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.analytics.PlayerId
import androidx.media3.exoplayer.hls.BundledHlsMediaChunkExtractor
import androidx.media3.exoplayer.hls.DefaultHlsExtractorFactory
import androidx.media3.exoplayer.hls.HlsExtractorFactory
import androidx.media3.exoplayer.hls.HlsMediaChunkExtractor
import androidx.media3.extractor.ExtractorInput
import androidx.media3.extractor.text.SubtitleParser
import tv.mitalin.iptv.util.ReusableExtractorWrapper

/**
 * ExtractorFactory that delegates to DefaultHlsExtractorFactory and, when enabled,
 * wraps reusable extractors so they can be reused.
 */
@UnstableApi
class ReusableHlsExtractorFactory(
    @JvmField val reuseExtractors: Boolean
) : HlsExtractorFactory {

    // Use default factory
    @JvmField
    val defaultFactory = DefaultHlsExtractorFactory(0, true)

    override fun createExtractor(
        uri: Uri,
        format: Format,
        muxedCaptionFormats: List<Format>?,
        timestampAdjuster: TimestampAdjuster,
        responseHeaders: Map<String, List<String>>,
        sniffingExtractorInput: ExtractorInput,
        playerId: PlayerId
    ): HlsMediaChunkExtractor {
        // An empty caption format list is passed on as null
        val captionFormats =
            if (muxedCaptionFormats != null && muxedCaptionFormats.isEmpty()) null else muxedCaptionFormats
        // Sniffing and choosing the extractor happen entirely in the default factory; this class
        // only decides whether to wrap the result.
        val extractor: BundledHlsMediaChunkExtractor = defaultFactory.createExtractor(
            uri, format, captionFormats, timestampAdjuster,
            responseHeaders, sniffingExtractorInput, playerId
        )

        // If reusing extractors is enabled and extractor is reusable, wrap it
        return if (reuseExtractors && extractor.isReusable) {
            // Every wrapper gets a new ContinuousTimestampAdjuster, while the timestampAdjuster argument
            // goes only to the default factory.
            ReusableExtractorWrapper(extractor, ContinuousTimestampAdjuster())
        } else {
            // Returned unchanged when reuse is off or the extractor is not reusable.
            extractor
        }
    }

    // Delegate all other methods to default factory
    override fun getOutputTextFormat(format: Format): Format =
        defaultFactory.getOutputTextFormat(format)

    /**
     * Returns this, not the delegate's result, so chained calls keep the wrapping factory; the
     * setting lives on defaultFactory, which later createExtractor calls use.
     */
    override fun setSubtitleParserFactory(subtitleParserFactory: SubtitleParser.Factory): HlsExtractorFactory {
        defaultFactory.setSubtitleParserFactory(subtitleParserFactory)
        return this
    }

    override fun experimentalParseSubtitlesDuringExtraction(parseSubtitlesDuringExtraction: Boolean): HlsExtractorFactory {
        defaultFactory.experimentalParseSubtitlesDuringExtraction(parseSubtitlesDuringExtraction)
        return this
    }
    override fun experimentalSetCodecsToParseWithinGopSampleDependencies(flags: Int): HlsExtractorFactory {
        defaultFactory.experimentalSetCodecsToParseWithinGopSampleDependencies(flags)
        return this
    }
}
