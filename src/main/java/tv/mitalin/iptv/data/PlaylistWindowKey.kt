/*
 * Value key of a playlist id, a tvgId, and a window's start and end.
 */
package tv.mitalin.iptv.data

data class PlaylistWindowKey(
    val playlistId: Long,
    val tvgId: String,
    val windowStartUnix: Long,
    val windowEndUnix: Long
) {
    override fun toString(): String =
        "Key(playlistId=$playlistId, tvgId=$tvgId, windowStartUnix=$windowStartUnix, windowEndUnix=$windowEndUnix)"
}
