/*
 * Gives eventsForSports its own coroutineScope, so this call returns only after every per-sport
 * fetch has finished.
 */
package tv.mitalin.iptv.data.sports

import kotlinx.coroutines.coroutineScope

internal suspend fun SportsDbPrimaryProvider.scopedEventsForSports(
    targetSports: List<String>,
    utcDay: String,
    leagueId: String?,
): List<SportsEvent> =
    coroutineScope { eventsForSports(this, targetSports, utcDay, leagueId) }
