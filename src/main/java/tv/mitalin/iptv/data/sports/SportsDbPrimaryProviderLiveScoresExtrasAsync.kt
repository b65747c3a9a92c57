/*
 * Runs one async fetch per gapSports entry in parallel, flattening results in gapSports order.
 */
package tv.mitalin.iptv.data.sports

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

internal suspend fun SportsDbPrimaryProvider.fetchLiveExtras(today: String): List<SportsEvent> = coroutineScope {
    gapSports.map { kind -> async { fetchLiveForKind(today, kind) } }.awaitAll().flatten()
}
