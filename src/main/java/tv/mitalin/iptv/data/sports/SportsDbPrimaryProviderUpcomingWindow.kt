/*
 * Fetches events for every day in a window clamped to 1–14 days from startUtcDay, requesting all
 * days concurrently, then merges them and drops repeated event keys.
 */
package tv.mitalin.iptv.data.sports

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun SportsDbPrimaryProvider.upcomingWindow(
    days: Int,
    startUtcDay: String,
    sport: String,
    leagueId: String
): List<SportsEvent> = coroutineScope {
    (0 until days.coerceIn(1, 14)).map { dayOffset ->
        async { events(SportsText.addDays(startUtcDay, dayOffset), sport, leagueId) }
    }.awaitAll().flatten().distinctBy { event -> event.key }
}
