/*
 * Hands the live timeline and extra live events to merge unchanged.
 */
package tv.mitalin.iptv.data.sports

internal fun SportsDbPrimaryProvider.mergeLiveScores(ts: List<SportsEvent>, extra: List<SportsEvent>): List<SportsEvent> =
    merge(ts, extra)
