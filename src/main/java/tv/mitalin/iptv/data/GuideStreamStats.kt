/*
 * Counters and flags summarizing one parsed guide stream.
 */
package tv.mitalin.iptv.data

internal data class StalkerGuideStreamStats(
    val channelsParsed: Int,
    val rowsAccepted: Int,
    val bytesRead: Long,
    val truncated: Boolean,
    val emptyShape: String
)
