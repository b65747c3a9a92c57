package tv.mitalin.iptv.addon

import com.google.gson.annotations.SerializedName

/** One entry of a meta's `videos` (episodes) or `trailers` list. */
data class MetaVideo(
    @SerializedName(value = "id", alternate = ["source"]) val id: String = "",
    val title: String? = null,
    val name: String? = null,
    val season: Int? = null,
    val episode: Int? = null,
    val number: Int? = null,
    val released: String? = null,
    val firstAired: String? = null,
    val overview: String? = null,
    val description: String? = null,
    val thumbnail: String? = null,
    val runtime: String? = null,
    val rating: String? = null,
) {
    /** True for an episode: it carries a season and an episode (or number). */
    val isEpisode: Boolean get() = season != null && (episode ?: number) != null

    /** Title, else name, else "Episode N". */
    val displayName: String
        get() = title?.takeIf { it.isNotBlank() } ?: name?.takeIf { it.isNotBlank() }
            ?: "Episode ${episode ?: number ?: ""}".trim()
}
