/*
 * Describes a logo URL from a named source, with group and score.
 */
package tv.mitalin.iptv.data

data class ExternalLogoCandidate(
    val displayName: String,
    val group: String,
    val sourceId: String,
    val sourceName: String,
    val logoUrl: String,
    val score: Int,
)
