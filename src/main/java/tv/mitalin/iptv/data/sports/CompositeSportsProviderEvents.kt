/*
 * Produces the events for one UTC day, optionally narrowed by sport and league, by combining ESPN
 * and TheSportsDB. Cricket is first tried against ESPN alone with a league-free fetch that is then
 * filtered locally. In every other case both sources are fetched concurrently and merged: ESPN
 * events take priority, and TheSportsDB events either fill their missing details or appear on
 * their own. A failing source yields an empty list, so the other source alone still produces
 * results.
 */
package tv.mitalin.iptv.data.sports

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlin.math.abs

internal suspend fun eventsFor(
    provider: CompositeSportsProvider,
    utcDay: String,
    sport: String?,
    leagueId: String?,
): List<SportsEvent> {
    // A null sport compares false here, so this path runs only when cricket is named explicitly.
    if (sport.equals("Cricket", ignoreCase = true)) {
        val espnCricket = espnEvents(provider, utcDay, sport, null)
        if (espnCricket.isNotEmpty() && (
                leagueId == null ||
                    leagueId.startsWith("icc.") ||
                    espnCricket.any { it.leagueId == leagueId || it.league.equals(leagueId, ignoreCase = true) }
                )
        ) {
            // The icc.test, icc.odi and icc.t20 leagues select by match type rather than by
            // league, so any match type starting with T20 passes icc.t20.
            return espnCricket.filter { event ->
                leagueId == null || event.leagueId == leagueId || event.league.equals(leagueId, ignoreCase = true) ||
                    (leagueId == "icc.test" && event.matchType.equals("Test", ignoreCase = true)) ||
                    (leagueId == "icc.odi" && event.matchType.equals("ODI", ignoreCase = true)) ||
                    (leagueId == "icc.t20" && event.matchType.startsWith("T20", ignoreCase = true))
            }
        }
    }
    return coroutineScope {
        val espnDeferred = async { espnEvents(provider, utcDay, sport, leagueId) }
        val tsdbDeferred = async { tsdbEvents(provider, utcDay, sport, leagueId) }
        mergeEvents(espnDeferred.await(), tsdbDeferred.await())
    }
}

private fun mergeEvents(espn: List<SportsEvent>, tsdb: List<SportsEvent>): List<SportsEvent> {
    if (espn.isEmpty()) return tsdb
    if (tsdb.isEmpty()) return espn
    val tsdbByKey = tsdb.associateBy { it.canonicalIdentityKey() }
    val merged = ArrayList<SportsEvent>(espn.size + tsdb.size)
    val matchedTsdb = HashSet<String>()
    espn.forEach { primary ->
        var swappedTeams = false
        // The exact identity-key match is tried first; associateBy keeps the last TheSportsDB
        // event for each key.
        var twin = tsdbByKey[primary.canonicalIdentityKey()]
        if (twin == null) {
            // Because of singleOrNull, two or more unmatched candidates for the same cricket
            // fixture link nothing.
            twin = tsdb.filter { candidate -> candidate.id !in matchedTsdb && candidate.sameCricketFixture(primary) }
                .singleOrNull()
            // The cricket fixture may list the teams the other way round
            swappedTeams = twin != null &&
                SportsText.conservativeTeamKey(twin.home, twin.sport) != SportsText.conservativeTeamKey(primary.home, primary.sport)
        }
        if (twin == null) {
            // Same fixture with home and away reversed, starting within two hours
            twin = tsdb.firstOrNull { candidate ->
                candidate.id !in matchedTsdb &&
                    SportsText.sameSport(candidate.sport, primary.sport) &&
                    abs((candidate.startUnix ?: 0L) - (primary.startUnix ?: 0L)) < 2 * 60 * 60 &&
                    (
                        SportsText.conservativeTeamKey(candidate.home, candidate.sport) == SportsText.conservativeTeamKey(primary.away, primary.sport) &&
                            SportsText.conservativeTeamKey(candidate.away, candidate.sport) == SportsText.conservativeTeamKey(primary.home, primary.sport)
                        )
            }
            if (twin != null) swappedTeams = true
        }
        if (twin == null) {
            merged += primary
        } else {
            matchedTsdb += twin.id
            merged += primary.copy(
                homeBadge = primary.homeBadge ?: if (swappedTeams) twin.awayBadge else twin.homeBadge,
                awayBadge = primary.awayBadge ?: if (swappedTeams) twin.homeBadge else twin.awayBadge,
                venue = (primary.venue ?: "").ifBlank { twin.venue ?: "" },
                artwork = primary.artwork ?: twin.artwork,
                videoUrl = primary.videoUrl ?: twin.videoUrl,
                venueId = primary.venueId ?: twin.venueId,
                venueCity = primary.venueCity ?: twin.venueCity,
                season = primary.season ?: twin.season,
                subStatusDetail = primary.subStatusDetail?.takeIf { it.isNotBlank() } ?: twin.subStatusDetail ?: "",
                alternateKeys = (primary.alternateKeys ?: emptySet()) + primary.key + twin.key,
                broadcastHints = (primary.broadcastHints + twin.broadcastHints)
                    .distinctBy { "${it.name.lowercase()}:${it.country.lowercase()}" },
            )
        }
    }
    // TheSportsDB events that matched nothing are appended after all ESPN events, in their
    // original order.
    tsdb.filterTo(merged) { it.id !in matchedTsdb }
    return merged
}
