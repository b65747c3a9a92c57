/*
 * Combines an ESPN provider and a TheSportsDB provider behind one SportsProvider. ESPN is tried
 * first for teams, live scores, match details, standings, venues and upcoming windows, and
 * TheSportsDB is used when ESPN returns nothing or throws. Each provider call rethrows
 * CancellationException so coroutine cancellation still propagates, while any other exception
 * becomes an empty list or null. Team details and highlights link the two sources by comparing
 * SportsText team keys, and schedules, results, events and leagues are handed to helper functions.
 */
package tv.mitalin.iptv.data.sports

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * The ESPN provider defaults to a new instance, while the TheSportsDB provider must always be
 * passed in.
 */
internal class CompositeSportsProvider(
    internal val espn: EspnSportsProvider = EspnSportsProvider(),
    internal val theSportsDb: TheSportsDbProvider,
) : SportsProvider {
    /**
     * Both flags are fixed at true and do not depend on the state of either provider.
     */
    override val supportsLiveScores: Boolean get() = true
    override val coversOngoingEvents: Boolean get() = true

    /**
     * Forwards the same clearCache flag to both providers, ESPN first, so their feeds refresh
     * together.
     */
    fun requestFeedRefresh(clearCache: Boolean = false) {
        espn.requestFeedRefresh(clearCache)
        theSportsDb.requestFeedRefresh(clearCache)
    }

    override suspend fun teams(league: SportsLeague): List<SportsTeam> = coroutineScope {
        // If ESPN fails or has no teams for the league, TheSportsDB is asked instead, and its
        // names are deduplicated by conservative team key under the league's sport, keeping the
        // first of each key.
        val authoritative = try { espn.teams(league) } catch (e: CancellationException) { throw e } catch (e: Exception) { emptyList() }
        if (authoritative.isNotEmpty()) return@coroutineScope authoritative
        val supplemental = try { theSportsDb.teams(league) } catch (e: CancellationException) { throw e } catch (e: Exception) { emptyList() }
        supplemental
            .distinctBy { SportsText.conservativeTeamKey(it.name, league.sport) }
    }

    override suspend fun searchTeams(query: String): List<SportsTeam> = coroutineScope {
        val authoritative = try { espn.searchTeams(query) } catch (e: CancellationException) { throw e } catch (e: Exception) { emptyList() }
        // When ESPN returns five or more matches, TheSportsDB is not queried at all; with three
        // ESPN hits, TheSportsDB results are appended after them.
        val supplemental = if (authoritative.size >= 5) {
            emptyList()
        } else {
            try { theSportsDb.searchTeams(query) } catch (e: CancellationException) { throw e } catch (e: Exception) { emptyList() }
        }
        // The key joins the lowercased sport with the team key, so same-named teams in different
        // sports both survive, and ESPN entries come first and win any duplicate.
        authoritative.plus(supplemental).distinctBy { "${it.sport.lowercase()}:${SportsText.conservativeTeamKey(it.name, it.sport)}" }
    }

    /**
     * Only TheSportsDB can resolve a team by id here, and any failure returns null.
     */
    override suspend fun team(id: String): SportsTeam? =
        try { theSportsDb.team(id) } catch (e: CancellationException) { throw e } catch (e: Exception) { null }

    override suspend fun teamDetails(team: SportsTeam): SportsTeamDetails {
        // ESPN details for a non-cricket team are returned only when they carry a squad or a
        // venue; otherwise control falls through to the TheSportsDB lookup further down.
        if (team.source.equals("ESPN", ignoreCase = true) && !team.sport.equals("Cricket", ignoreCase = true)) {
            val espnDetails = try { espn.teamDetails(team) } catch (e: CancellationException) { throw e } catch (e: Exception) { null }
            if (espnDetails != null && (espnDetails.squad.isNotEmpty() || espnDetails.venue.isNotBlank())) return espnDetails
        }
        if (team.source.equals("ESPN", ignoreCase = true) && team.sport.equals("Cricket", ignoreCase = true)) {
            // Cricket teams are looked up on TheSportsDB by their base name with a " Cricket" suffix.
            val baseName = team.name.replace(Regex("""(?i)\s+cricket(?: team)?$"""), "").trim()
            val match = (try { theSportsDb.searchTeams("$baseName Cricket") } catch (e: CancellationException) { throw e } catch (e: Exception) { emptyList() })
                .firstOrNull {
                    it.sport.equals("Cricket", true) &&
                        SportsText.conservativeTeamKey(it.name, "Cricket") == SportsText.conservativeTeamKey(team.name, "Cricket")
                }
            // Without a matching cricket team the result is the bare team marked
            // PARTIAL_FREE_TIER.
            if (match == null) return SportsTeamDetails(team, completeness = SportsDataCompleteness.PARTIAL_FREE_TIER)
            val details = try { theSportsDb.teamDetails(match) } catch (e: CancellationException) { throw e } catch (e: Exception) { null }
            // The result keeps the ESPN team itself and takes TheSportsDB's badge only when the
            // ESPN team has none.
            return details?.copy(team = team.copy(badge = team.badge ?: match.badge))
                ?: SportsTeamDetails(team, completeness = SportsDataCompleteness.PARTIAL_FREE_TIER)
        }
        // ESPN teams take their details from the TheSportsDB team with the same sport and team key.
        if (team.source.equals("ESPN", ignoreCase = true)) {
            // The search result must share the sport by SportsText.sameSport and the team key
            // computed with each side's own sport; a miss returns plain details without the
            // PARTIAL_FREE_TIER mark.
            val match = (try { theSportsDb.searchTeams(team.name) } catch (e: CancellationException) { throw e } catch (e: Exception) { emptyList() })
                .firstOrNull {
                    SportsText.sameSport(it.sport, team.sport) &&
                        SportsText.conservativeTeamKey(it.name, it.sport) == SportsText.conservativeTeamKey(team.name, team.sport)
                }
                ?: return SportsTeamDetails(team)
            val details = try { theSportsDb.teamDetails(match) } catch (e: CancellationException) { throw e } catch (e: Exception) { null }
            return details?.copy(team = team.copy(badge = team.badge ?: match.badge)) ?: SportsTeamDetails(team)
        }
        // Teams from any other source are passed to TheSportsDB directly, and failure yields bare
        // details.
        val details = try { theSportsDb.teamDetails(team) } catch (e: CancellationException) { throw e } catch (e: Exception) { null }
        return details ?: SportsTeamDetails(team)
    }

    override suspend fun teamSchedule(team: SportsTeam): List<SportsEvent> = teamScheduleFor(team)

    override suspend fun teamResults(team: SportsTeam): List<SportsEvent> = teamResultsFor(team)

    override suspend fun events(
        date: String,
        sport: String?,
        leagueId: String?,
    ): List<SportsEvent> = eventsFor(this, date, sport, leagueId)

    /**
     * Live scores come only from ESPN.
     */
    override suspend fun liveScores(): List<SportsEvent> =
        try { espn.liveScores() } catch (e: CancellationException) { throw e } catch (e: Exception) { emptyList() }

    override suspend fun matchDetails(event: SportsEvent): SportsMatchDetails {
        // The event is first mapped to its ESPN equivalent; with none, empty match details are
        // returned.
        val authoritativeEvent = espn.equivalent(event) ?: return SportsMatchDetails()
        return espn.matchDetails(authoritativeEvent)
    }

    override suspend fun highlights(event: SportsEvent): List<String> {
        // A YouTube id found in the event's own video URL is returned alone, and TheSportsDB is
        // then not consulted.
        val youtube = listOfNotNull(event.videoUrl?.let(SportsYouTube::videoId))
        if (youtube.isNotEmpty()) return youtube
        // An alternate key such as "TheSportsDB:123" yields the id "123", taken after the first
        // colon.
        val knownSupplementalId = event.alternateKeys
            .firstOrNull { it.startsWith("TheSportsDB:", ignoreCase = true) }
            ?.substringAfter(':')
        // The target is the event itself if it comes from TheSportsDB, else a copy using a known
        // TheSportsDB id, else the first TheSportsDB event that day with the same home and away
        // keys, non-blank names, same sport and same competition scope, starting less than two
        // hours (7200 seconds) apart when both times are known, so 7000 seconds apart matches and
        // 7200 does not.
        val target = if (event.source.equals("TheSportsDB", ignoreCase = true)) {
            event
        } else if (knownSupplementalId != null) {
            event.copy(id = knownSupplementalId, source = "TheSportsDB")
        } else {
            (try { theSportsDb.events(event.date, event.sport, null) } catch (e: CancellationException) { throw e } catch (e: Exception) { emptyList() })
                .firstOrNull { candidate ->
                    SportsText.conservativeTeamKey(candidate.home, event.sport) ==
                        SportsText.conservativeTeamKey(event.home, event.sport) &&
                        SportsText.conservativeTeamKey(candidate.away, event.sport) ==
                        SportsText.conservativeTeamKey(event.away, event.sport) &&
                        event.home.isNotBlank() && event.away.isNotBlank() &&
                        candidate.sport.equals(event.sport, true) &&
                        SportsText.competitionScope(listOf(candidate.league, candidate.home, candidate.away, candidate.title).joinToString(" ")) ==
                        SportsText.competitionScope(listOf(event.league, event.home, event.away, event.title).joinToString(" ")) &&
                        (candidate.startUnix == null || event.startUnix == null ||
                                       kotlin.math.abs(candidate.startUnix - event.startUnix) < 2L * 60L * 60L)
                }
        }
        // With no target, only the YouTube list, empty at this point, is returned.
        val supplemental = if (target == null) {
            null
        } else {
            try { theSportsDb.highlights(target) } catch (e: CancellationException) { throw e } catch (e: Exception) { emptyList() }
        }
        // distinct drops repeated highlight entries while keeping first-seen order.
        return youtube.plus(supplemental ?: emptyList()).distinct()
    }

    /**
     * Highlight cards come only from TheSportsDB.
     */
    override suspend fun highlightCards(date: String, sport: String?): List<SportsHighlightCard> =
        try { theSportsDb.highlightCards(date, sport) } catch (e: CancellationException) { throw e } catch (e: Exception) { emptyList() }

    /**
     * Passes this composite itself, so the helper can reach both providers through it.
     */
    override suspend fun leagues(sport: String?): List<SportsLeague> = leaguesFor(this, sport)

    override suspend fun standings(season: String): List<SportsStanding> {
        // TheSportsDB standings are used only when ESPN has no rows or throws.
        val espnRows = try { espn.standings(season) } catch (e: CancellationException) { throw e } catch (e: Exception) { emptyList() }
        if (espnRows.isNotEmpty()) return espnRows
        return try { theSportsDb.standings(season) } catch (e: CancellationException) { throw e } catch (e: Exception) { emptyList() }
    }

    /**
     * TheSportsDB is asked when ESPN returns null or throws.
     */
    override suspend fun venueDetails(event: SportsEvent): SportsVenueInfo? =
        (try { espn.venueDetails(event) } catch (e: CancellationException) { throw e } catch (e: Exception) { null })
            ?: try { theSportsDb.venueDetails(event) } catch (e: CancellationException) { throw e } catch (e: Exception) { null }

    /**
     * Upcoming events by team or league come only from TheSportsDB.
     */
    override suspend fun upcoming(teamId: String?, leagueId: String?): List<SportsEvent> =
        try { theSportsDb.upcoming(teamId, leagueId) } catch (e: CancellationException) { throw e } catch (e: Exception) { emptyList() }

    /**
     * Round listings come only from TheSportsDB, and any non-cancellation failure gives an empty
     * list.
     */
    override suspend fun roundEvents(leagueId: String, round: String, season: String?, sport: String?): List<SportsEvent> = try {
        theSportsDb.roundEvents(leagueId, round, season, sport)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        emptyList()
    }

    override suspend fun upcomingWindow(
        startUtcDay: String,
        days: Int,
        sport: String?,
        leagueId: String?,
    ): List<SportsEvent> = coroutineScope {
        // Same fallback as teams: a non-empty ESPN window is returned unchanged, and TheSportsDB
        // events are deduplicated by canonical identity key.
        val authoritative = try { espn.upcomingWindow(startUtcDay, days, sport, leagueId) } catch (e: CancellationException) { throw e } catch (e: Exception) { emptyList() }
        if (authoritative.isNotEmpty()) return@coroutineScope authoritative
        (try { theSportsDb.upcomingWindow(startUtcDay, days, sport, leagueId) } catch (e: CancellationException) { throw e } catch (e: Exception) { emptyList() })
            .distinctBy { it.canonicalIdentityKey() }
    }

    /**
     * Broadcasts are looked up by event id on TheSportsDB only.
     */
    override suspend fun broadcasts(eventId: String): List<SportsBroadcast> =
        try { theSportsDb.broadcasts(eventId) } catch (e: CancellationException) { throw e } catch (e: Exception) { emptyList() }

    /**
     * Recent events for a team come only from TheSportsDB, and failure yields an empty list.
     */
    override suspend fun recent(teamId: String): List<SportsEvent> =
        try { theSportsDb.recent(teamId) } catch (e: CancellationException) { throw e } catch (e: Exception) { emptyList() }
}
