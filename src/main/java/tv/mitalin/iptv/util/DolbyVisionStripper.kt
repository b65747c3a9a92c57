package tv.mitalin.iptv.util

import androidx.media3.common.Format
import androidx.media3.common.MimeTypes

/**
 * Turns a Dolby Vision format into its base layer, so a plain AV1, AVC or HEVC decoder plays it
 * and the Dolby Vision enhancement is ignored.
 */
internal object DolbyVisionStripper {

    fun strip(format: Format, isAv1: Boolean, isAvc: Boolean): Format {
        val baseMimeType = when {
            isAv1 -> MimeTypes.VIDEO_AV1
            isAvc -> MimeTypes.VIDEO_H264
            else -> MimeTypes.VIDEO_H265
        }
        // The codecs string names the Dolby Vision profile, which means nothing to the base
        // decoder; without it the decoder is chosen by MIME type alone.
        return format.buildUpon()
            .setSampleMimeType(baseMimeType)
            .setCodecs(null)
            .build()
    }
}
