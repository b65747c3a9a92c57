/*
 * Value type naming one group within a playlist.
 */
package app.settings

data class GroupRef(val playlistId: Long, val groupId: String, val providerName: String, val startupDestinationId: String?, val isFromAllPlaylists: Boolean)
