/*
 * Pairs a raw string with PlaylistContentFlags keyed by Long id.
 */
package tv.mitalin.iptv.data

data class CachedContentFlags(
    val raw: String,
    val flags: Map<Long, PlaylistContentFlags>,
)
