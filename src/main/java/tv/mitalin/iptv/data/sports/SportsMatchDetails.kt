package tv.mitalin.iptv.data.sports

/** Rich event details; every section is independently optional. */
data class SportsMatchDetails(
    val timeline: List<SportsMatchTimelineEvent> = emptyList(),
    val stats: List<SportsMatchStat> = emptyList(),
    val lineups: List<SportsLineupPlayer> = emptyList(),
    val homeCoach: String = "",
    val awayCoach: String = "",
    val venueInfo: SportsVenueInfo? = null,
    val scorecards: List<SportsScorecardTable> = emptyList(),
)
