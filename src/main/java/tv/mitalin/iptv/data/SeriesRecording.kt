/*
 * Series recording tied to a playlist stream, a guide channel and an offset in seconds.
 */
package tv.mitalin.iptv.data

data class SeriesRecording(
    val id: Long,
    val playlistId: Long,
    val streamId: Int,
    val guideChannelId: String,
    val title: String,
    val offsetSeconds: Long,
    val channelName: String
)
