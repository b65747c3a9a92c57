/*
 * Immutable league record: id, name, sport and an optional badge, which defaults to null.
 */
package tv.mitalin.iptv.data.sports

data class SportsLeague(
    val id: String,
    val name: String,
    val sport: String,
    val badge: String? = null,
)
