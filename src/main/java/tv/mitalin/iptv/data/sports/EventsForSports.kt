/*
 * Fetches supplement events for every sport concurrently, one async call per sport, and
 * concatenates them in targetSports order.
 */
package tv.mitalin.iptv.data.sports

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * An empty targetSports starts no coroutines and yields an empty list.
 */
internal suspend fun SportsDbPrimaryProvider.eventsForSports(
    scope: CoroutineScope,
    targetSports: List<String>,
    utcDay: String,
    leagueId: String?,
): List<SportsEvent> = targetSports
    .map { scope.async { attemptSupplementEvents(utcDay, it, leagueId) } }
    .awaitAll()
    .flatten()
