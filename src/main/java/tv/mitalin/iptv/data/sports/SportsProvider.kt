package tv.mitalin.iptv.data.sports

// Abstract sports data source. Optional capabilities have defaults that
// return empty lists or null.
interface SportsProvider {
    /**
     * No default, so every source must state live-score support.
     */
    val supportsLiveScores: Boolean
    val coversOngoingEvents: Boolean
        get() = false
    // Leagues the user can browse; `query` may narrow the list.
    suspend fun leagues(sport: String? = null): List<SportsLeague>
    // Fixtures on one day, optionally narrowed by `sport` and `leagueId`.
    suspend fun events(date: String, sport: String?, leagueId: String?): List<SportsEvent>
    // Fixtures in one round.
    suspend fun roundEvents(
            leagueId: String,
            round: String,
            season: String? = null,
            sport: String? = null,
    ): List<SportsEvent> = emptyList()
    // League table; empty when the source has none.
    suspend fun standings(leagueId: String): List<SportsStanding> = emptyList()
    // By default the YouTube video id of the event's video URL, if any.
    suspend fun highlights(event: SportsEvent): List<String> {
        // Empty when there is no video URL or no id can be taken from it.
        return listOfNotNull(event.videoUrl?.let { SportsYouTube.videoId(it) })
    }
    suspend fun recent(teamId: String): List<SportsEvent> = emptyList()
    // Channels/streams that carry an event.
    suspend fun broadcasts(eventId: String): List<SportsBroadcast>
    // Upcoming fixtures across roughly `days` from `startUtcDay`; by default the plain events()
    // listing of the first day.
    suspend fun upcomingWindow(
            startUtcDay: String,
            days: Int = 7,
            sport: String? = null,
            leagueId: String? = null,
    ): List<SportsEvent> = events(startUtcDay, sport, leagueId)
    /**
     * With this default, teamSchedule is also empty unless a source overrides upcoming().
     */
    suspend fun upcoming(teamId: String?, leagueId: String?): List<SportsEvent> = emptyList()
    suspend fun highlightCards(date: String, sport: String? = null): List<SportsHighlightCard> = emptyList()
    suspend fun liveScores(): List<SportsEvent>
    suspend fun searchTeams(query: String): List<SportsTeam> = emptyList()
    // A single team by id; null when the source can't provide it.
    suspend fun team(teamId: String): SportsTeam? = null
    // Rich team-page data; by default only the team itself.
    suspend fun teamDetails(team: SportsTeam): SportsTeamDetails {
        return SportsTeamDetails(team)
    }
    /**
     * Delegates to recent(), whose default is empty, so results are empty unless either is
     * overridden.
     */
    suspend fun teamResults(team: SportsTeam): List<SportsEvent> = recent(team.id)
    // The team's league id is passed on only when it isn't blank.
    suspend fun teamSchedule(team: SportsTeam): List<SportsEvent> = upcoming(team.id, team.leagueId.takeIf { it.isNotBlank() })
    suspend fun venueDetails(event: SportsEvent): SportsVenueInfo? = null
    /**
     * Unlike venueDetails, the default is a non-null empty details object.
     */
    suspend fun matchDetails(event: SportsEvent): SportsMatchDetails = SportsMatchDetails()
    suspend fun teams(league: SportsLeague): List<SportsTeam>
}
