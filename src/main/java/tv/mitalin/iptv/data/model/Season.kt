/*
 * Describes one season by number, name, episode count and optional cover.
 */
package tv.mitalin.iptv.data.model

data class Season(
    val seasonNumber: Int,
    val name: String,
    val episodeCount: Int,
    val cover: String? = null
)
