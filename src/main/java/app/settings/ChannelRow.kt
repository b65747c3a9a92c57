/*
 * Holds one channel row: its playlist and stream ids, name and playlist label.
 */
package app.settings

data class ChannelRow(
		val playlistId: Long,
		val streamId: Int,
		val name: String,
		val playlistLabel: String,
	)
