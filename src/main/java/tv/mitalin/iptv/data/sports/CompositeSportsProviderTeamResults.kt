/*
 * Fetches a team's past results from ESPN or TheSportsDB and asks the other source only when the
 * first returns nothing, so the two are never merged.
 */
package tv.mitalin.iptv.data.sports

import java.util.concurrent.CancellationException

internal suspend fun CompositeSportsProvider.teamResultsFor(team: SportsTeam): List<SportsEvent> {
    // ESPN goes first for ESPN-sourced teams and for every cricket team, and both names are
    // compared without regard to case.
    val preferEspn =
        team.source.equals("ESPN", ignoreCase = true) ||
            team.sport.equals("Cricket", ignoreCase = true)
    val primary = if (preferEspn) {
        orEmptyOnFailure { espn.teamResults(team) }
    } else {
        orEmptyOnFailure { theSportsDb.teamResults(team) }
    }
    if (primary.isNotEmpty()) return primary
    return if (preferEspn) {
        orEmptyOnFailure { theSportsDb.teamResults(team) }
    } else {
        orEmptyOnFailure { espn.teamResults(team) }
    }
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
