/*
 * Immutable value holding a channel's canonical key, cleaned name, feed tokens, quality score,
 * badges and backup flag.
 */
package tv.mitalin.iptv.data

data class ChannelIdentity(
    val canonicalKey: String,
    val cleanedDisplayName: String,
    val timeshiftToken: String,
    val regionFeedToken: String,
    val qualityScore: Int,
    val badges: List<String>,
    val isBackup: Boolean,
)
