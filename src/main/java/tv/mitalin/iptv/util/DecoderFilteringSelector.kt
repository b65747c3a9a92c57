/*
 * Reorders the platform's decoder list for a MIME type by preference and does not remove entries.
 * Dolby Vision falls back to HEVC decoders when no Dolby Vision decoder exists or the mode is
 * "strip". After that, a name filter, if set, moves matching decoders to the front. Without a
 * filter, a software-only preference moves software decoders to the front instead.
 */
package tv.mitalin.iptv.util

import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector

class DecoderFilteringSelector(
    private val dolbyVisionMode: String,
    private val decoderNameFilter: String?,
    private val softwareOnlyForAudio: Boolean,
    private val softwareOnlyForVideo: Boolean,
    private val hardwareHevc: Boolean = false,
) : MediaCodecSelector {
    override fun getDecoderInfos(mimeType: String, requiresSecureDecoder: Boolean, requiresTunnelingDecoder: Boolean): List<MediaCodecInfo> {
        // A failed query gives an empty list, so decoder selection does not throw.
        var decoders = try {
            MediaCodecSelector.DEFAULT.getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder)
        } catch (e: Exception) {
            emptyList()
        }

        if (mimeType == MimeTypes.VIDEO_DOLBY_VISION && (decoders.isEmpty() || dolbyVisionMode == "strip")) {
            val hevcDecoders = try {
                MediaCodecSelector.DEFAULT.getDecoderInfos(MimeTypes.VIDEO_H265, requiresSecureDecoder, requiresTunnelingDecoder)
            } catch (e: Exception) {
                emptyList()
            }
            if (decoders.isEmpty() || dolbyVisionMode == "strip") {
                decoders = hevcDecoders
            }
        }

        // HEVC keeps its hardware decoders first when [hardwareHevc], whatever the video preference.
        val softwareOnly = if (mimeType.startsWith("audio/")) softwareOnlyForAudio else softwareOnlyForVideo && !(hardwareHevc && mimeType == MimeTypes.VIDEO_H265)
        val filtered = decoderNameFilter
        return if (filtered != null) {
            // partition keeps matches and then non-matches, each in the original order. The name
            // filter takes precedence over the software preference.
            decoders.partition { it.name.contains(filtered, ignoreCase = true) }.toList().flatten()
        } else if (softwareOnly) {
            decoders.partition { it.softwareOnly }.toList().flatten()
        } else {
            decoders
        }
    }
}
