/*
 * Holds the inputs for an upcoming-programme EPG search; search sends only channels' non-null tvg
 * ids, the query, start time, 301, and the window as a range.
 */
package app.search

import tv.mitalin.iptv.data.db.EpgSearchQueries
import tv.mitalin.iptv.data.model.Channel

class UpcomingSearch(
    val startTime: Long,
    val windowStart: Long,
    val windowEnd: Long,
    val query: String,
    val channels: List<Channel>,
    val queries: EpgSearchQueries
) {
    suspend fun search(): Any? {
        val window = windowStart..windowEnd
        return queries.upcoming(channels.mapNotNull { it.tvgId }, query, startTime, 301, window)
    }
}
