/*
 * Plain value holding the playlist, stream, optional profile and category, and fullscreen flag.
 */
package app.remote

data class PendingRemoteLiveTune(
    val playlistId: Long,
    val streamId: Int,
    val targetProfile: String?,
    val preferredCategoryName: String?,
    val openFullscreen: Boolean
)
