package tv.mitalin.iptv.data.sports

import kotlinx.coroutines.CancellationException

internal suspend fun EspnSportsProvider.cricketJob(
    utcDay: String,
    leagueId: String?,
    sport: String?,
): List<SportsEvent> {
    if (!wantsSport(sport, this, "Cricket")) {
        return emptyList()
    }
    return try {
        val feed = cricket
        feed.events(utcDay, leagueId = leagueId)
    } catch (e: CancellationException) {
        // Rethrow cancellation so the scope can stop; the general catch below would otherwise
        // swallow it.
        throw e
    } catch (e: Exception) {
        // Only surface cricket errors when cricket is the explicitly requested sport; otherwise degrade gracefully so all-sports events still load.
        if (sport.equals("Cricket", true)) {
            throw e
        }
        emptyList()
    }
}
