/*
 * Holds the channel, programme, stream and display details of a remote live stream.
 */
package app.player

data class RemoteLiveMetadata(val channelName: String, val programmeTitle: String, val subtitle: String, val logoUrl: String?, val categoryName: String, val playlistId: Long, val streamId: Int, val audioDelayMs: Int, val displayModeLabel: String)
