/*
 * Value describing one variant stream: its URI, bandwidth, and separate audio group.
 */
package tv.mitalin.iptv.util

data class HlsVariant(
    val uri: String,
    val bandwidth: Int,
    val externalAudio: Boolean,
    val audioGroup: String?,
)
