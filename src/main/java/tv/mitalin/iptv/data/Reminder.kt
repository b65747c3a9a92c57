/*
 * Immutable record of one programme reminder for a channel, identified by playlist and stream ids.
 */
package tv.mitalin.iptv.data

data class Reminder(
    val id: Long,
    val playlistId: Long,
    val streamId: Int,
    val channelName: String,
    val title: String,
    val startUnix: Long
)
