/*
 * Extends media3's MediaCodecVideoRenderer so that every format it checks, picks decoders for, or
 * receives as input first goes through adjustDolbyVisionFormat. That method may relabel profile 5
 * or 7 Dolby Vision as "dvhe.08.06" or pass it to DolbyVisionStripper. onInputFormatChanged
 * records in inputIsProfile5 whether the raw stream is profile 5, and onQueueInputBuffer reads
 * that flag to choose the RPU conversion mode, so a format change must arrive before the samples
 * it governs. Samples can have SEI units stripped and type-62 units converted through
 * LibDoviBridge, and are written back into the same input buffer before the parent queues them.
 */
package tv.mitalin.iptv.util

import android.annotation.SuppressLint
import android.content.Context
import android.hardware.display.DisplayManager
import android.media.MediaFormat
import android.os.Build
import android.os.Handler
import android.view.Display
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.decoder.DecoderInputBuffer
import androidx.media3.exoplayer.DecoderReuseEvaluation
import androidx.media3.exoplayer.FormatHolder
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer
import androidx.media3.exoplayer.video.VideoRendererEventListener

/**
 * A video renderer that:
 * 1. Strips SEI NAL units from HEVC initialization data and samples when NAL conversion is enabled
 * 2. Rewrites Dolby Vision RPUs through libdovi for the DV 8.1 modes
 * 3. Adjusts Dolby Vision formats to what the decoders and the display support
 */
@SuppressLint("UnsafeOptInUsageError")
class DolbyVisionVideoRenderer(
    context: Context,
    val mediaCodecSelector: MediaCodecSelector,
    allowedJoiningTimeMs: Long,
    enableDecoderFallback: Boolean,
    eventHandler: Handler?,
    eventListener: VideoRendererEventListener?,
    val convertNalUnits: Boolean,
    val dv7Mode: String,
    val fallbackToDv81: Boolean
) : MediaCodecVideoRenderer(
    MediaCodecVideoRenderer.Builder(context)
        .setMediaCodecSelector(mediaCodecSelector)
        .setAllowedJoiningTimeMs(allowedJoiningTimeMs)
        .setEnableDecoderFallback(enableDecoderFallback)
        .setEventHandler(eventHandler)
        .setEventListener(eventListener)
) {
    companion object {
        /**
         * Check if a Format is a Dolby Vision format.
         */
        private fun isDolbyVisionFormat(format: Format): Boolean {
            // A null codecs string counts as empty, so only the MIME type can then mark the format
            // as Dolby Vision.
            val codecs = format.codecs ?: ""
            // For example, "dvh1.05.06" under any MIME type matches, while video/hevc with
            // "hvc1.2.4" does not.
            return format.sampleMimeType == MimeTypes.VIDEO_DOLBY_VISION ||
                codecs.startsWith("dvhe", ignoreCase = true) ||
                codecs.startsWith("dvh1", ignoreCase = true) ||
                codecs.startsWith("dvav", ignoreCase = true) ||
                codecs.startsWith("dva1", ignoreCase = true) ||
                codecs.startsWith("dav1", ignoreCase = true)
        }

        /**
         * Check if a Dolby Vision format is supported by any decoder.
         */
        @JvmStatic
        fun supportsDolbyVision(
            context: Context,
            mediaCodecSelector: MediaCodecSelector,
            format: Format,
            requiresSecureDecoder: Boolean
        ): Boolean {
            // Non-Dolby Vision formats report true, so callers only ever narrow support for Dolby
            // Vision.
            if (!isDolbyVisionFormat(format)) return true
            // Any exception thrown while querying decoders yields false instead of propagating.
            return runCatching {
                // Decoders are listed for the Dolby Vision MIME type whatever the format's own
                // MIME type is; tunneling is not required.
                val codecInfos = mediaCodecSelector.getDecoderInfos(
                    MimeTypes.VIDEO_DOLBY_VISION, requiresSecureDecoder, false
                )
                // True only if some listed decoder has exactly the Dolby Vision MIME type and
                // accepts this specific format; an empty list gives false.
                codecInfos.any { info ->
                    info.mimeType == MimeTypes.VIDEO_DOLBY_VISION && info.isFormatSupported(context, format)
                }
            }.getOrDefault(false)
        }
    }

    /**
     * Used for the decoder checks and the DisplayManager lookup in adjustDolbyVisionFormat.
     */
    val appContext: Context = context.applicationContext

    // Whether the current input stream, before any adjustment, is Dolby Vision profile 5.
    private var inputIsProfile5 = false

    /**
     * Adjust Dolby Vision format based on current DV7 mode and renderer capabilities.
     */
    fun adjustDolbyVisionFormat(
        mediaCodecSelector: MediaCodecSelector,
        format: Format,
        requiresSecureDecoder: Boolean
    ): Format {
        // Returns the same instance unchanged, which the identity check in onInputFormatChanged
        // relies on.
        if (!isDolbyVisionFormat(format)) return format

        // This is support for the format as it is, before any relabelling.
        val decoderSupported = supportsDolbyVision(appContext, mediaCodecSelector, format, requiresSecureDecoder)
        // A profile 8.1 candidate is built only when one of the 8.1 paths could use it; otherwise
        // it is null and dv81SupportedByDecoder is false.
        val dv81Format = if (dv7Mode == "dv81" || fallbackToDv81) {
            format.buildUpon()
                .setSampleMimeType(MimeTypes.VIDEO_DOLBY_VISION)
                .setCodecs("dvhe.08.06")
                .build()
        } else null
        val dv81SupportedByDecoder = dv81Format?.let {
            supportsDolbyVision(appContext, mediaCodecSelector, it, requiresSecureDecoder)
        } ?: false

        // The display counts as Dolby Vision capable unless it reports HDR types without Dolby Vision.
        var displaySupportsDolbyVision = true
        // HDR capabilities are only read from API 24 on; below that the display stays assumed
        // capable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val displayManager = appContext.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager
            val hdrTypes = displayManager?.getDisplay(Display.DEFAULT_DISPLAY)?.hdrCapabilities?.supportedHdrTypes
            // A null or empty list keeps true; for example [HDR10] gives false and [HDR10,
            // DOLBY_VISION] gives true.
            if (hdrTypes != null && hdrTypes.isNotEmpty()) {
                displaySupportsDolbyVision = hdrTypes.contains(Display.HdrCapabilities.HDR_TYPE_DOLBY_VISION)
            }
        }

        val codecs = format.codecs ?: ""
        val isProfile5 = codecs.startsWith("dvhe.05", ignoreCase = true) ||
            codecs.startsWith("dvh1.05", ignoreCase = true)
        val isProfile7 = codecs.startsWith("dvhe.07", ignoreCase = true) ||
            codecs.startsWith("dvh1.07", ignoreCase = true)
        val isAv1 = codecs.startsWith("dav1", ignoreCase = true)
        val isAvc = codecs.startsWith("dvav", ignoreCase = true) ||
            codecs.startsWith("dva1", ignoreCase = true)

        // The profile 5 fallback ignores display support, unlike the profile 7 branch below.
        if (fallbackToDv81 && isProfile5 && dv81SupportedByDecoder) {
            return format.buildUpon()
                .setSampleMimeType(MimeTypes.VIDEO_DOLBY_VISION)
                .setCodecs("dvhe.08.06")
                .build()
        }
        if (dv7Mode == "dv81" && isProfile7 && dv81SupportedByDecoder && displaySupportsDolbyVision) {
            return format.buildUpon()
                .setSampleMimeType(MimeTypes.VIDEO_DOLBY_VISION)
                .setCodecs("dvhe.08.06")
                .build()
        }
        // In "strip" mode every non-profile-5 Dolby Vision format is stripped, including AV1 and
        // AVC. In other modes except "off", stripping happens only when the decoder or the display
        // cannot handle the original. For example, in "dv81" mode a profile 7 stream on a display
        // that lacks Dolby Vision is stripped.
        if (dv7Mode == "strip") {
            if (!isProfile5) return DolbyVisionStripper.strip(format, isAv1, isAvc)
        } else if (dv7Mode != "off" && !isProfile5 && (!decoderSupported || !displaySupportsDolbyVision)) {
            return DolbyVisionStripper.strip(format, isAv1, isAvc)
        }
        // Profile 5 always reaches this line unchanged unless the fallback applied, and in "off"
        // mode every format is returned unchanged.
        return format
    }

    /**
     * Decoders are looked up for the adjusted format, so a stripped or relabelled stream gets
     * decoders for its replacement MIME type.
     */
    public override fun getDecoderInfos(
        mediaCodecSelector: MediaCodecSelector,
        format: Format,
        requiresSecureDecoder: Boolean
    ): List<MediaCodecInfo> {
        val dvFormat = adjustDolbyVisionFormat(mediaCodecSelector, format, requiresSecureDecoder)
        return super.getDecoderInfos(mediaCodecSelector, dvFormat, requiresSecureDecoder)
    }

    protected override fun getMediaFormat(
        format: Format,
        codecMimeType: String,
        codecMaxValues: MediaCodecVideoRenderer.CodecMaxValues,
        codecOperatingRate: Float,
        deviceNeedsNoPostProcessWorkaround: Boolean,
        tunnelingAudioSessionId: Int
    ): MediaFormat {
        val mediaFormat = super.getMediaFormat(
            format, codecMimeType, codecMaxValues, codecOperatingRate,
            deviceNeedsNoPostProcessWorkaround, tunnelingAudioSessionId
        )

        // This applies when a format still labelled Dolby Vision is handed to an HEVC decoder.
        if (codecMimeType == MimeTypes.VIDEO_H265 &&
            format.sampleMimeType == MimeTypes.VIDEO_DOLBY_VISION &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
        ) {
            // API 29+ update of the codec format for Dolby Vision decoded as HEVC: the Dolby
            // Vision profile the parent set means nothing to an HEVC decoder.
            mediaFormat.removeKey(MediaFormat.KEY_PROFILE)
        }

        return mediaFormat
    }

    // When NAL conversion is enabled, strip SEI NAL units from the new format's
    // initialization data, then adjust the Dolby Vision format before the parent
    // handles the format change.
    public override fun onInputFormatChanged(holder: FormatHolder): DecoderReuseEvaluation? {
        // A null format skips all adjustment, but the parent is still called.
        holder.format?.let { format ->
            val inputCodecs = format.codecs ?: ""
            // This is taken from the raw input, so a later relabel to 8.1 cannot hide profile 5
            // from the mode choice in onQueueInputBuffer.
            inputIsProfile5 = inputCodecs.startsWith("dvhe.05", ignoreCase = true) ||
                inputCodecs.startsWith("dvh1.05", ignoreCase = true)
            var result = format
            if (convertNalUnits && !format.initializationData.isEmpty()) {
                val originalData = format.initializationData
                val newData = originalData.map { initData ->
                    val nalUnits = DisplayHelper.splitNalUnits(initData)
                    var data = initData
                    if (nalUnits.isNotEmpty()) {
                        val hasSei = nalUnits.any { DisplayHelper.hasUserDataSei(it) }
                        if (hasSei) data = DisplayHelper.stripSeiNalUnits(data)
                    }
                    data
                }

                // ByteArray equality is by reference, so this detects whether any entry was
                // replaced by a new array instance, not whether its content changed.
                if (newData != originalData) {
                    result = format.buildUpon().setInitializationData(newData).build()
                }
            }

            // Adjust Dolby Vision format based on renderer capabilities.
            val requiresSecureDecoder = format.drmInitData != null
            val adjusted = adjustDolbyVisionFormat(mediaCodecSelector, result, requiresSecureDecoder)
            // This compares against the original input, so a format that only had SEI stripped,
            // and was returned unchanged by the adjustment, still replaces the holder's format.
            if (adjusted !== format) {
                holder.format = adjusted
            }
        }
        // The parent receives the adjusted format, so codec setup uses it.
        return super.onInputFormatChanged(holder)
    }

    public override fun onQueueInputBuffer(inputBuffer: DecoderInputBuffer) {
        val dv7Mode = dv7Mode
        val fallbackToDv81 = fallbackToDv81
        val shouldConvertRpu = dv7Mode == "dv81" || fallbackToDv81
        // With neither SEI stripping nor a usable RPU conversion, the buffer passes through
        // untouched.
        val shouldProcess = convertNalUnits || (shouldConvertRpu && LibDoviBridge.available)
        if (!shouldProcess) {
            super.onQueueInputBuffer(inputBuffer)
            return
        }

        // A null data buffer or an empty range between position and limit goes straight to the
        // parent.
        val byteBuffer = inputBuffer.data ?: run {
            super.onQueueInputBuffer(inputBuffer)
            return
        }

        val offset = byteBuffer.position()
        val limit = byteBuffer.limit()
        if (limit <= offset) {
            super.onQueueInputBuffer(inputBuffer)
            return
        }

        // Copies the bytes from position to limit through a duplicate, so the original buffer's
        // position is not moved; for example, position 0 and limit 5000 give a 5000-byte sample.
        val sample = ByteArray(limit - offset)
        byteBuffer.duplicate().get(sample)

        var modified = false
        var updated = sample

        // Strip SEI NAL units from the sample as well.
        if (convertNalUnits) {
            val stripped = DisplayHelper.stripSeiNalUnits(updated)
            // A different array instance counts as a change; the same instance means nothing was
            // stripped.
            if (stripped !== updated) {
                updated = stripped
                modified = true
            }
        }

        if ((dv7Mode == "dv81" || fallbackToDv81) && LibDoviBridge.available) {
            val nalUnits = DisplayHelper.splitNalUnits(updated)
            var rpuRewritten = false
            val rewritten = nalUnits.map { unit ->
                // NAL type 62 carries the Dolby Vision RPU.
                if (unit.type != 62) return@map unit
                // Fallback takes precedence for profile 5 streams: mode 5 is passed even if
                // dv7Mode is "dv81". Other streams use mode 7 only in "dv81" mode.
                val mode = if (fallbackToDv81 && inputIsProfile5) 5
                    else if (dv7Mode == "dv81") 7
                    else return@map unit
                val converted = LibDoviBridge.INSTANCE.convertRpu(mode, unit.payload)
                // A content-equal result keeps the original unit, so the sample is not rejoined
                // when nothing changed.
                if (converted.contentEquals(unit.payload)) return@map unit
                rpuRewritten = true
                // Only the payload is replaced; the type, prefix length and header bytes are kept.
                NalUnit(unit.type, converted, unit.hasFourBytePrefix, unit.headerBytes)
            }
            if (rpuRewritten) {
                updated = DisplayHelper.joinNalUnits(rewritten)
                modified = true
            }
        }

        if (modified) {
            // If the new sample fits between offset and capacity, it is written in place and the
            // limit moves to its end; for example, offset 0, capacity 8192 and 5100 bytes give
            // limit 5100.
            if (updated.size <= byteBuffer.capacity() - offset) {
                byteBuffer.limit(offset + updated.size)
                byteBuffer.position(offset)
                byteBuffer.put(updated)
                byteBuffer.position(offset)
            } else {
                // ensureSpaceForWrite sizes the buffer from the current position, so position goes
                // back to offset first; the buffer may be replaced, which is why inputBuffer.data
                // is read again.
                byteBuffer.position(offset)
                inputBuffer.ensureSpaceForWrite(updated.size)
                inputBuffer.data?.let { out ->
                    out.limit(offset + updated.size)
                    out.position(offset)
                    out.put(updated)
                    out.position(offset)
                }
            }
        }

        // The parent queues the buffer with position at offset and the limit at the end of the
        // possibly rewritten sample.
        super.onQueueInputBuffer(inputBuffer)
    }

    public override fun supportsFormat(
        mediaCodecSelector: MediaCodecSelector,
        format: Format
    ): Int {
        // Support is judged on the adjusted format, so a stripped or relabelled stream reports the
        // support of its replacement.
        val dvFormat = adjustDolbyVisionFormat(
            mediaCodecSelector,
            format,
            requiresSecureDecoder = format.drmInitData != null
        )
        return super.supportsFormat(mediaCodecSelector, dvFormat)
    }

}
