package tv.mitalin.iptv.data.sports

import java.util.concurrent.CancellationException

// Falls back to an empty list when TheSportsDB fails; cancellation is still propagated.
internal suspend fun tsdbEvents(
    provider: CompositeSportsProvider,
    utcDay: String,
    sport: String?,
    leagueId: String?,
): List<SportsEvent> = try {
    provider.theSportsDb.events(utcDay, sport, leagueId)
} catch (error: CancellationException) {
    // Must stay above the generic catch, which would otherwise turn cancellation into an empty
    // list.
    throw error
} catch (error: Exception) {
    emptyList()
}
