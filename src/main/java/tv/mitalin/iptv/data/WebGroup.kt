/*
 * Holds a playlist's group, optionally under a parent id, as one immutable value.
 */
package tv.mitalin.iptv.data

/**
 * Nullable defaults keep an unset list or flag distinct from empty or false.
 */
data class WebGroup(
    val id: String = "",
    val playlistId: String = "",
    val name: String = "",
    val parentId: String? = null,
    val position: Int = 0,
    val sourceId: String? = null,
    val channelIds: List<String>? = null,
    val showInAllPlaylists: Boolean? = null,
    val assignedPlaylistIds: List<String>? = null,
    val catalogueMode: String? = null,
    val cataloguePending: Boolean? = null,
    val lastError: String? = null,
)
