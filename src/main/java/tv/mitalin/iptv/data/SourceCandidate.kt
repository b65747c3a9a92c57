/*
 * Pairs one channel with its cleaned and raw names, playlist label, badges, quality score and
 * current flag.
 */
package tv.mitalin.iptv.data

import tv.mitalin.iptv.data.model.Channel

data class SourceCandidate(
    val channel: Channel,
    val cleanedName: String,
    val rawName: String,
    val playlistLabel: String,
    val badges: List<String>,
    val qualityScore: Int,
    val isCurrent: Boolean,
)
