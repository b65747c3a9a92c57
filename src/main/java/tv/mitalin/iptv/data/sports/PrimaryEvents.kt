/*
 * Passes day, sport and league filters unchanged to the primary provider.
 */
package tv.mitalin.iptv.data.sports

internal suspend fun SportsDbPrimaryProvider.primaryEvents(
    utcDay: String,
    sport: String?,
    leagueId: String?,
): List<SportsEvent> = primary.events(utcDay, sport, leagueId)
