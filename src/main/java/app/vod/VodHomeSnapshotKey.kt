/*
 * A value key of profile, playlist id and mode, compared by all three.
 */
package app.vod

data class VodHomeSnapshotKey(
    val profile: String,
    val playlistId: Long,
    val mode: String
)
