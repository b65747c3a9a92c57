/*
 * Immutable pair of a broadcast name and country, compared by both fields.
 */
package tv.mitalin.iptv.data.sports

data class SportsBroadcast(
    val name: String,
    val country: String
)
