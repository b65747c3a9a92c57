/*
 * Holds one ApiClient query that defers an EPG schedule fetch truncated to limit entries.
 */
package tv.mitalin.iptv.data

private val rangeEventQueries = arrayOf<ApiClient.(Int, Long, Long, Long) -> () -> Any?>(
    { streamId, start, end, limit -> { getEpgSchedule(streamId, start, end).take(limit.toInt()) } },
)
