/*
 * Gathers events for consecutive UTC days, fetching every day concurrently and merging them into
 * one list.
 */
package tv.mitalin.iptv.data.sports

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun CoroutineScope.upcomingWindow(
    provider: TheSportsDbProvider,
    days: Int,
    startUtcDay: String,
    sport: String,
    leagueId: String
): List<SportsEvent> {
    // A days value of 20 yields 14 dates, and offset 0 is startUtcDay itself.
    val dates = (0 until days.coerceIn(1, 14)).map { offset ->
        SportsText.addDays(startUtcDay, offset)
    }
    val daily = dates.map { day ->
        async {
            // A failing day contributes no events instead of failing the window.
            runCatching { provider.events(day, sport, leagueId) }.getOrDefault(emptyList())
        }
    }.awaitAll().flatten()
    // awaitAll keeps day order, so a duplicate key keeps its earliest event.
    return daily.distinctBy { it.key }
}
