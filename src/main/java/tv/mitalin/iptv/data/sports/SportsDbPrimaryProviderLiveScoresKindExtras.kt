/*
 * Keeps only LIVE events; a null attempt result becomes an empty list.
 */
package tv.mitalin.iptv.data.sports

internal suspend fun SportsDbPrimaryProvider.fetchLiveForKind(today: String, kind: String): List<SportsEvent> =
    attempt { fetchSupplementEvents(today, kind) }.orEmpty().filter { it.status == SportsStatus.LIVE }
