/*
 * Builds the event list for one UTC day, optionally narrowed by league and sport. The primary
 * timeline is fetched only for a missing or all-digit league id, extra sports are picked from the
 * scope and gapSports, and both lists go to storeEvents on the Default dispatcher.
 */
package tv.mitalin.iptv.data.sports

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun SportsDbPrimaryProvider.fetchEvents(leagueId: String?, sport: String?, utcDay: String): List<SportsEvent> {
        val scope = leagueId?.let { id -> attempt { scopedLeagues(id, sport) }?.firstOrNull { it.id == id } }
        val effectiveSport = sport ?: scope?.sport
        val allSportsTimeline = leagueId == null || leagueId.all(Char::isDigit)
        val timeline = if (allSportsTimeline) attempt { fetchTimeline(utcDay, sport, leagueId) } else null
        if ((timeline?.size ?: 0) >= 1500) capped += coverageKey(utcDay, sport, leagueId)
        // A non-numeric league refetches its own sport. A numeric league whose sport is in
        // gapSports refetches that sport even when the timeline arrived. Otherwise, a known sport
        // is fetched only when the timeline is null.
        val extraSports = when {
            leagueId != null && !allSportsTimeline -> listOfNotNull(effectiveSport)
            effectiveSport == null && leagueId == null -> gapSports
            effectiveSport != null && gapSports.any { SportsText.sameSport(it, effectiveSport) } -> listOf(effectiveSport)
            effectiveSport != null && timeline != null -> emptyList()
            effectiveSport != null -> listOf(effectiveSport)
            else -> emptyList()
        }
        val extras = if (extraSports.isEmpty()) emptyList() else
            supplementary("$utcDay:$sport:$leagueId", allowErrorReuse = false) { fetchExtras(extraSports, utcDay, leagueId) }
                // Numeric league ids keep only events of the scoped league or ones already in the timeline
                .filter { event ->
                    leagueId == null || !allSportsTimeline ||
                        scope?.name.equals(event.league, ignoreCase = true) ||
                        (timeline ?: emptyList()).any { it.canonicalIdentityKey() == event.canonicalIdentityKey() }
                }
        // Only the timeline path can fail outright; a non-numeric league with no extras still
        // reaches storeEvents with a null timeline.
        val total = timeline == null && allSportsTimeline && extras.isEmpty()
        if (total) throw IOException("Sports data is temporarily unavailable. Previous fixtures have been retained; try Refresh.")
        return withContext(Dispatchers.Default) { storeEvents(timeline, extras) }
}
