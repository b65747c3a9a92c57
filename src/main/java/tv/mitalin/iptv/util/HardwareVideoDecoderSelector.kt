/*
 * Limits video MIME types to hardware-accelerated decoders and leaves audio and other types
 * unfiltered. Software decoders are removed rather than reordered, so a video type with no
 * hardware decoder gets an empty list.
 */
package tv.mitalin.iptv.util

import androidx.media3.exoplayer.mediacodec.MediaCodecInfo
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector

class HardwareVideoDecoderSelector : MediaCodecSelector {
    override fun getDecoderInfos(
        mimeType: String,
        requiresSecureDecoder: Boolean,
        requiresTunnelingDecoder: Boolean,
    ): List<MediaCodecInfo> {
        val decoders = MediaCodecSelector.DEFAULT.getDecoderInfos(
            mimeType,
            requiresSecureDecoder,
            requiresTunnelingDecoder,
        )
        return if (mimeType.startsWith("video/")) {
            decoders.filter { it.hardwareAccelerated && !it.softwareOnly }
        } else {
            decoders
        }
    }
}
