package tv.mitalin.iptv.data.db

/**
 * One title saved to the add-on library. [contentId] is the key; [type] is "movie" or "series"
 * and [id] the add-on's own id for it.
 */
data class AddonLibraryEntity(
    val contentId: String,
    val type: String,
    val id: String,
    val name: String,
    val poster: String? = null,
    val background: String? = null,
    val logo: String? = null,
    val description: String? = null,
    val year: String? = null,
    val imdbRating: String? = null,
    val genres: String? = null,
    val cast: String? = null,
    val director: String? = null,
    val runtime: String? = null,
    val addedAtUnix: Long,
)
