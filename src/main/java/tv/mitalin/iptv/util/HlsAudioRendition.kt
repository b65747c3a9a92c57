package tv.mitalin.iptv.util

/**
 * A declared `#EXT-X-MEDIA:TYPE=AUDIO` rendition.
 */
data class HlsAudioRendition(
    val group: String, val uri: String?, val isDefault: Boolean, val autoSelect: Boolean,
)
