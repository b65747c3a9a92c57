/*
 * Builds the search state for a sports hub screen from fixed lists of teams, events, leagues and
 * sports, using one of three paths chosen by the tab name. "Teams" either searches team names or,
 * with an empty query, derives teams from fixtures and groups them by country. "Sports" filters
 * and ranks sport names and attaches event counts. Any other tab filters and ranks leagues. Every
 * path applies the optional sport filter through SportsText.sameSport and returns a SearchState
 * that carries the tab and query unchanged.
 */
package app.sports.hub

import tv.mitalin.iptv.data.sports.SportsEvent
import tv.mitalin.iptv.data.sports.SportsLeague
import tv.mitalin.iptv.data.sports.SportsTeam
import tv.mitalin.iptv.data.sports.SportsText
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.Locale
import java.util.TreeMap

/**
 * load only reads these inputs and never changes them; teamsById is used only for lookups.
 */
internal class SportsHubLoader(
    private val tab: String,
    private val teamIds: Set<String>,
    private val query: String,
    private val teams: List<SportsTeam>,
    private val extraTeams: List<SportsTeam>,
    private val events: List<SportsEvent>,
    private val leagues: List<SportsLeague>,
    private val sports: List<String>,
    private val teamsById: LinkedHashMap<String, SportsTeam>,
    private val sportFilter: String?,
    private val includedSports: Set<String>,
    private val excludedSports: Set<String>,
    private val leagueOrder: Set<String>,
) {
    fun load(): SearchState {
        val selectedSport = sportFilter
        val normalizedQuery = query
        if (tab == "Teams") {
            // Each followed id is looked up in teamsById, and an unknown id becomes a placeholder
            // team named "Team <id>". A team with a blank sport passes any sport filter here. The
            // id is the last sort key, so teams with the same sport and name still keep a fixed
            // order.
            val followedTeams = teamIds.map { teamsById[it] ?: SportsTeam(it, "Team $it") }
                .filter { selectedSport == null || it.sport.isBlank() || SportsText.sameSport(it.sport, selectedSport) }
                .sortedWith(
                    compareBy<SportsTeam> { it.sport }
                        .thenBy(String.CASE_INSENSITIVE_ORDER) { it.name }
                        .thenBy { it.id },
                )
            if (normalizedQuery.isNotBlank()) {
                // The order of concatenation decides which copy survives distinctBy: an entry from
                // teams beats a followed team, which beats one from extraTeams. The key uses the
                // lowercased display sport name, not the raw sport string. Only the first 40
                // matches are kept.
                val matches = (teams + followedTeams + extraTeams)
                    .filter {
                        (selectedSport == null || it.sport.isBlank() || SportsText.sameSport(it.sport, selectedSport)) &&
                            it.name.contains(normalizedQuery, ignoreCase = true)
                    }
                    .distinctBy {
                        "${SportsText.sportDisplayName(it.sport).lowercase(Locale.ROOT)}:${SportsText.conservativeTeamKey(it.name, it.sport)}"
                    }
                    .take(40)
                return SearchState(tab = tab, query = query, teams = matches)
            }
            // Without a query, teams are taken from the fixtures and grouped by country.
            val pool = events.filter { selectedSport == null || SportsText.sameSport(it.sport, selectedSport) }
            val upcoming = ArrayList<Pair<SportsTeam, SportsEvent>>()
            val seenUpcoming = LinkedHashSet<String>()
            // Each event adds its home side and then its away side, and a side with a blank id or
            // name is skipped. A team already seen is not added again, so each team stays paired
            // with the first event in pool order. Example: events A (X vs Y) then B (Y vs Z) give
            // X with A, Y with A and Z with B.
            pool.forEach { event ->
                if (event.homeId.isNotBlank() && event.home.isNotBlank()) {
                    val key = "${event.sport}:${SportsText.conservativeTeamKey(event.home, event.sport)}"
                    if (seenUpcoming.add(key))
                        upcoming += SportsTeam(event.homeId, event.home, badge = event.homeBadge, sport = event.sport, leagueId = event.leagueId, country = event.country, source = event.source) to event
                }
                if (event.awayId.isNotBlank() && event.away.isNotBlank()) {
                    val key = "${event.sport}:${SportsText.conservativeTeamKey(event.away, event.sport)}"
                    if (seenUpcoming.add(key))
                        upcoming += SportsTeam(event.awayId, event.away, badge = event.awayBadge, sport = event.sport, leagueId = event.leagueId, country = event.country, source = event.source) to event
                }
            }
            // Leagues are filtered by sport only, deduplicated by id and capped at 20.
            val matchingLeagues = leagues.filter {
                selectedSport == null || SportsText.sameSport(it.sport, selectedSport)
            }.distinctBy { it.id }.take(20)
            // Unlike the query path, a blank sport does not pass an active filter here, and teams
            // without a country are dropped. Teams from the list come before the fixture-derived
            // teams, so they win deduplication. The TreeMap orders the country groups by natural
            // String order, which is case-sensitive.
            val allTeams = (teams + upcoming.map { it.first })
                .filter {
                    (selectedSport == null || SportsText.sameSport(it.sport, selectedSport)) &&
                        it.country.isNotBlank()
                }
                .distinctBy { "${it.sport}:${SportsText.conservativeTeamKey(it.name, it.sport)}" }
                .groupBy { it.country }
            return SearchState(tab = tab, query = query, upcomingEvents = upcoming, finishedEvents = matchingLeagues, filters = TreeMap(allTeams))
        }
        if (tab == "Sports") {
            // Counts are keyed by the display name of the sport stored on each event. The lookup
            // below uses the display name, and a sport with no matching key counts as 0.
            val eventCounts = events.groupBy { SportsText.sportDisplayName(it.sport) }.mapValues { it.value.size }
            // A sport that matches includedSports is kept even if it also matches excludedSports.
            // Otherwise, a match in excludedSports drops it. The query then keeps only sport names
            // that contain it, ignoring case. The survivors are sorted by sportTier against
            // includedSports and then by name, ignoring case.
            val visibleSports = sports.mapNotNull { sport ->
                val included = includedSports.any { SportsText.sameSport(it, sport) }
                if (!included && excludedSports.any { SportsText.sameSport(it, sport) }) {
                    return@mapNotNull null
                }
                if (normalizedQuery.isBlank() || sport.contains(normalizedQuery, ignoreCase = true)) {
                    sport
                } else {
                    null
                }
            }.sortedWith(
                compareBy<String> { SportsText.sportTier(it, includedSports) }
                    .thenBy(String.CASE_INSENSITIVE_ORDER) { it },
            ).map { sport -> sport to (eventCounts[SportsText.sportDisplayName(sport)] ?: 0) }
            return SearchState(tab = tab, query = query, sports = visibleSports)
        }
        // Any tab other than Teams or Sports lists leagues. The query may match either the league
        // name or its sport, ignoring case, and the first league with a given id wins. The order
        // is leagueTier under leagueOrder, then sport, then name ignoring case, then id.
        val allLeagues = leagues.filter { league ->
            (selectedSport == null || SportsText.sameSport(league.sport, selectedSport)) &&
                (
                    normalizedQuery.isBlank() ||
                        league.name.contains(normalizedQuery, true) ||
                        league.sport.contains(normalizedQuery, true)
                )
        }
            .distinctBy { it.id }
            .sortedWith(
                compareBy<SportsLeague> { SportsText.leagueTier(it, leagueOrder) }
                    .thenBy { it.sport }
                    .thenBy(String.CASE_INSENSITIVE_ORDER) { it.name }
                    .thenBy { it.id },
            )
        return SearchState(tab = tab, query = query, leagues = allLeagues)
    }
}
