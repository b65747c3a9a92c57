/*
 * Builds a team's schedule from ESPN and TheSportsDB, asking first the source picked by the team's
 * source or sport. A primary list that holds a scheduled event is returned alone; otherwise the
 * other source is asked and both lists are merged. If TheSportsDB went first and ESPN returns
 * nothing, ESPN is searched for a team of the same sport and name key, and that team's schedule is
 * used.
 */
package tv.mitalin.iptv.data.sports

import java.util.concurrent.CancellationException

internal suspend fun CompositeSportsProvider.teamScheduleFor(team: SportsTeam): List<SportsEvent> {
    val preferEspn =
        team.source.equals("ESPN", ignoreCase = true) ||
            team.sport.equals("Cricket", ignoreCase = true)
    val primary = if (preferEspn) {
        orEmptyOnFailure { espn.teamSchedule(team) }
    } else {
        orEmptyOnFailure { theSportsDb.teamSchedule(team) }
    }
    if (primary.any { event -> event.status == SportsStatus.SCHEDULED }) return primary

    val secondary = if (preferEspn) {
        orEmptyOnFailure { theSportsDb.teamSchedule(team) }
    } else {
        orEmptyOnFailure { espn.teamSchedule(team) }.ifEmpty {
            // Look the team up on ESPN by name and retry with the matching ESPN team.
            val espnTeam = orEmptyOnFailure { espn.searchTeams(team.name) }.firstOrNull { candidate ->
                SportsText.sameSport(candidate.sport, team.sport) &&
                    SportsText.conservativeTeamKey(candidate.name, candidate.sport) ==
                    SportsText.conservativeTeamKey(team.name, team.sport)
            }
            if (espnTeam == null) {
                emptyList()
            } else {
                orEmptyOnFailure {
                    // An ESPN team found by search may have a blank league id, and in that case it
                    // takes the original team's league id.
                    val mappedTeam = espnTeam.copy(leagueId = espnTeam.leagueId.ifBlank { team.leagueId })
                    espn.teamSchedule(mappedTeam)
                }
            }
        }
    }
    // Primary events come first, so on a duplicate key the primary copy is kept.
    return (primary + secondary).distinctBy(SportsEvent::canonicalIdentityKey)
}

// Runs a provider call; any failure other than cancellation yields an empty list.
private inline fun <T> orEmptyOnFailure(block: () -> List<T>): List<T> {
    return try {
        block()
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        emptyList()
    }
}
