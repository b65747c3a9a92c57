/*
 * Holds one item's playback position, duration, played flag and last-played time.
 */
package tv.mitalin.iptv.server

data class ServerUserItemData(

    val itemId: String,

    val positionMs: Long,

    val durationMs: Long,

    val played: Boolean,

    val lastPlayedEpochMs: Long,
)
