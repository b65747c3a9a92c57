package tv.mitalin.iptv.data.sports

import java.util.concurrent.CancellationException

// Falls back to an empty list when ESPN fails; cancellation is still propagated.
internal suspend fun espnEvents(
    provider: CompositeSportsProvider,
    utcDay: String,
    sport: String?,
    leagueId: String?,
): List<SportsEvent> = try {
    provider.espn.events(utcDay, sport, leagueId)
} catch (error: CancellationException) {
    // Caught first: cancellation is an Exception, so the generic catch would otherwise swallow it.
    throw error
} catch (error: Exception) {
    emptyList()
}
