/*
 * Adds league, founding, venue and squad fields to a SportsTeam, each defaulting to blank, null or
 * empty.
 */
package tv.mitalin.iptv.data.sports

data class SportsTeamDetails(
    val team: SportsTeam,
    val leagueName: String = "",
    val country: String = "",
    val founded: String = "",
    val bio: String = "",
    val venue: String = "",
    val venueId: String? = null,
    val venueThumb: String? = null,
    val venueCapacity: String = "",
    val squad: List<SportsLineupPlayer> = emptyList(),
    val completeness: SportsDataCompleteness = SportsDataCompleteness.COMPLETE
)
