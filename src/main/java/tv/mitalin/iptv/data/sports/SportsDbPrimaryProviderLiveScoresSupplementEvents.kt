/*
 * Queries the supplement source for one day and sport, passing no league.
 */
package tv.mitalin.iptv.data.sports

internal suspend fun SportsDbPrimaryProvider.fetchSupplementEvents(today: String, kind: String) =
    supplement.events(today, kind, null)
