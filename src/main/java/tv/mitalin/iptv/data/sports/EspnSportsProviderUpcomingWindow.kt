/*
 * Collects events over a run of UTC days starting at startUtcDay. The day count is clamped to
 * 1..14, so days=0 gives one day and days=20 gives fourteen.
 */
package tv.mitalin.iptv.data.sports

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun EspnSportsProvider.upcomingWindowEvents(
    sport: String?,
    startUtcDay: String,
    days: Int,
    leagueId: String?,
): List<SportsEvent> {
    if (sport.equals("Cricket", ignoreCase = true)) {
        val dates = (0 until days.coerceIn(1, 14))
            .map { SportsText.addDays(startUtcDay, it) }
        // Cricket is queried once for the whole span, from the start day to the last clamped day.
        return cricket.events(startUtcDay, dates.last(), leagueId)
    }

    return coroutineScope {
        (0 until days.coerceIn(1, 14))
            .map { index ->
                val date = SportsText.addDays(startUtcDay, index)
                // Each day is fetched concurrently, and a day that fails contributes nothing.
                async {
                    runCatching { events(date, sport, leagueId) }
                        .getOrDefault(emptyList())
                }
            }
            .awaitAll()
            .flatten()
    }.distinctBy { it.key }
}
