/*
 * Holds one timeline entry as minute, type and player text; isHome defaults to true.
 */
package tv.mitalin.iptv.data.sports

data class SportsMatchTimelineEvent(
    val minute: String,
    val type: String,
    val player: String,
    val detail: String = "",
    val isHome: Boolean = true
)
