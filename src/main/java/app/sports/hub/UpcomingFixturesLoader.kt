/*
 * Fetches upcoming fixtures for one league. A cancellation is rethrown, and any other failure
 * gives an empty list.
 */
package app.sports.hub

import tv.mitalin.iptv.data.sports.SportsEvent
import tv.mitalin.iptv.ui.sports.SportsHubActivity
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun SportsHubActivity.loadUpcomingFixtures(leagueKey: String) =
    runCatching {
        sportsProvider.upcoming(null, leagueKey)
    }.getOrElse { e ->
        if (e is CancellationException) throw e
        emptyList<SportsEvent>()
    }
