/*
 * Holds a message text with its timestamp and optional source.
 */
package tv.mitalin.iptv.data

class TimedMessage(
    val timestamp: Long,
    val source: String?,
    val message: String,
)
