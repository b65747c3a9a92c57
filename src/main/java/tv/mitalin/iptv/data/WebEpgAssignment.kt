/*
 * Links a playlist channel to an EPG source, with offset defaulting to zero.
 */
package tv.mitalin.iptv.data

data class WebEpgAssignment(
    val playlistId: String = "",
    val channelId: String? = null,
    val epgSourceId: String = "",
    val offset: Int = 0,
    val tvgId: String? = null
)
