/*
 * Holds two ApiClient calls, each deferring a fetch for a stream and time range.
 */
package tv.mitalin.iptv.data

private val apiCallers = arrayOf<ApiClient.(Int, Long, Long) -> () -> Any?>(
    { streamId, start, end -> { getEpgSchedule(streamId, start, end) } },
    { streamId, start, end -> { getShortEpg(streamId, start, end) } },
)
