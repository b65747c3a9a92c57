/*
 * Delegates straight to fetchLiveExtras for the given day, adding no filtering.
 */
package tv.mitalin.iptv.data.sports

internal suspend fun SportsDbPrimaryProvider.fetchLiveExtrasScoped(today: String): List<SportsEvent> =
    fetchLiveExtras(today)
