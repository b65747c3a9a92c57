/*
 * Holds start and end times as strings, defaulting to 00:00 and 23:59.
 */
package tv.mitalin.iptv.data

data class TimeWindow(
    val start: String = "00:00",
    val end: String = "23:59"
)
