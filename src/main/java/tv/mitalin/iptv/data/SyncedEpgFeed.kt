/*
 * A feed entry with id, name, URL and an integer offset defaulting to zero.
 */
package tv.mitalin.iptv.data

data class SyncedEpgFeed(
    val id: String,
    val name: String,
    val url: String,
    val offset: Int = 0,
)
