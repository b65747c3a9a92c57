/*
 * Runs supplementEvents through attempt and turns a null result into an empty list.
 */
package tv.mitalin.iptv.data.sports

internal suspend fun SportsDbPrimaryProvider.attemptSupplementEvents(
    utcDay: String,
    kind: String?,
    leagueId: String?,
): List<SportsEvent> =
    attempt { supplementEvents(utcDay, kind, leagueId) }.orEmpty()
