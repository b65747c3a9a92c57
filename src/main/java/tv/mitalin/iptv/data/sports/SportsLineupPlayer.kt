/*
 * Describes one player in a match lineup, defaulting to a home-side starter in the SQUAD group.
 */
package tv.mitalin.iptv.data.sports

data class SportsLineupPlayer(
    val name: String,
    val number: String = "",
    val positionGroup: String = "SQUAD",
    val isHome: Boolean = true,
    val starter: Boolean = true,
    val avatar: String? = null,
)
