/*
 * Holds one scored logo option for a channel and its source playlist.
 */
package tv.mitalin.iptv.data

data class LogoCandidate(
    val channelName: String,
    val playlistName: String,
    val playlistId: Long,
    val streamId: Int,
    val logoUrl: String,
    val isOtherPlaylist: Boolean,
    val score: Int
)
