package tv.mitalin.iptv.data.sports

/**
 * Fetches events from the supplement provider. The league id is only passed on
 * when it is not purely numeric; numeric ids belong to the primary provider.
 */
internal suspend fun SportsDbPrimaryProvider.supplementEvents(
    utcDay: String,
    kind: String?,
    leagueId: String?,
): List<SportsEvent> {
    // An id of digits only, or an empty id, goes on as null; "4328" is dropped, "abc1" is kept.
    return supplement.events(utcDay, kind, leagueId?.takeIf { id -> id.any { !it.isDigit() } })
}
