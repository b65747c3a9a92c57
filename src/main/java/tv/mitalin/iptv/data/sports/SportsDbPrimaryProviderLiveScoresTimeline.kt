/*
 * Reads current live scores straight from the primary source.
 */
package tv.mitalin.iptv.data.sports

internal suspend fun SportsDbPrimaryProvider.fetchLiveTimeline(): List<SportsEvent> = primary.liveScores()
