/*
 * Holds one row of a league table, with every count and rank kept as text rather than numbers.
 */
package tv.mitalin.iptv.data.sports

data class SportsStanding(
    val rank: String,
    val team: String,
    val played: String,
    val won: String,
    val drawn: String,
    val lost: String,
    val points: String,
    val season: String = "",
    val badge: String? = null,
    val form: String = ""
)
