/*
 * Copies a format with its sample MIME type replaced by AV1, H.264 or H.265 and its codecs string
 * cleared.
 */
package tv.mitalin.iptv.util

import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.UnstableApi

@UnstableApi
object VideoFormatOverrides {
    fun buildVideoFormat(format: Format, preferAv1: Boolean, preferAvc: Boolean): Format {
        // preferAv1 wins when both flags are set; when neither is set, H.265 is chosen.
        val mime = when {
            preferAv1 -> MimeTypes.VIDEO_AV1
            preferAvc -> MimeTypes.VIDEO_H264
            else -> MimeTypes.VIDEO_H265
        }
        val builder = format.buildUpon()
            .setSampleMimeType(mime)
            .setCodecs(null)
        return builder.build()
    }
}
