/*
 * Passes formats, sample data and sample metadata through to the wrapped output, changing only
 * formats and timestamps. For audio with rewriting enabled, format() normalizes E-AC-3 JOC to
 * plain E-AC-3 and forwards a format only when its MIME type, channel count or sample rate differs
 * from the last one sent. Every sampleMetadata timestamp is routed through the optional adjuster,
 * keyed by this track's type.
 */
package tv.mitalin.iptv.util

import androidx.media3.common.C
import androidx.media3.common.DataReader
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.extractor.TrackOutput

/**
 * [TrackOutput] wrapper that drops formats without a sample MIME type, can rewrite
 * E-AC-3 JOC audio to plain E-AC-3 and adjusts sample timestamps through [timestampAdjuster].
 */
class EnhancedTrackOutput(
    val delegate: TrackOutput,
    val trackType: Int,
    val rewriteEac3: Boolean,
    val timestampAdjuster: ContinuousTimestampAdjuster?,
) : TrackOutput {
    /**
     * Last format handed to the delegate; once it is set on an audio track, later formats without
     * a sample rate or channel count are dropped.
     */
    var lastFormat: Format? = null
    /**
     * Last normalized E-AC-3 format forwarded; the passthrough branch resets it to null, so the
     * next E-AC-3 format after any other format is always forwarded.
     */
    var adjustedFormat: Format? = null
    override fun format(format: Format) {
        val mimeType = format.sampleMimeType
        // Formats with a null or blank sample MIME type are dropped and leave both fields
        // unchanged.
        if (mimeType.isNullOrBlank()) return
        // Once an audio format was output, ignore formats without sample rate or channel count.
        if (trackType == C.TRACK_TYPE_AUDIO && lastFormat != null) {
            if (format.sampleRate <= 0 || format.channelCount <= 0) {
                return
            }
        }
        if (!rewriteEac3 ||
            trackType != C.TRACK_TYPE_AUDIO ||
            (mimeType != MimeTypes.AUDIO_E_AC3_JOC &&
                mimeType != MimeTypes.AUDIO_E_AC3)
        ) {
            adjustedFormat = null
            lastFormat = format
            delegate.format(format)
            return
        }
        // Report E-AC-3 JOC as plain E-AC-3 and only forward actual changes.
        val normalizedFormat = if (mimeType ==
            MimeTypes.AUDIO_E_AC3_JOC
        ) {
            format.buildUpon()
                .setSampleMimeType(MimeTypes.AUDIO_E_AC3)
                .setCodecs("ec-3")
                .build()
        } else {
            format
        }
        val currentAdjusted = adjustedFormat
        // Example: a JOC format at 48000 Hz with 6 channels, arriving after plain E-AC-3 at 48000
        // Hz with 6 channels, normalizes to identical compared fields and is not forwarded; fields
        // such as bitrate are not compared.
        if (
            currentAdjusted == null ||
            currentAdjusted.sampleMimeType != normalizedFormat.sampleMimeType ||
            currentAdjusted.channelCount != normalizedFormat.channelCount ||
            currentAdjusted.sampleRate != normalizedFormat.sampleRate
        ) {
            adjustedFormat = normalizedFormat
            lastFormat = normalizedFormat
            delegate.format(normalizedFormat)
        }
    }

    override fun sampleData(
        data: ParsableByteArray,
        length: Int,
        sampleDataPart: Int,
    ) {
        delegate.sampleData(data, length, sampleDataPart)
    }

    override fun sampleData(
        input: DataReader,
        length: Int,
        allowEndOfInput: Boolean,
        dataType: Int,
    ): Int = delegate.sampleData(input, length, allowEndOfInput, dataType)

    override fun sampleMetadata(
        timeUs: Long,
        flags: Int,
        size: Int,
        offset: Int,
        cryptoData: TrackOutput.CryptoData?,
    ) {
        // With no adjuster the original timestamp is kept.
        val adjustedTimeUs = timestampAdjuster?.adjust(trackType, timeUs) ?: timeUs
        delegate.sampleMetadata(adjustedTimeUs, flags, size, offset, cryptoData)
    }
}
