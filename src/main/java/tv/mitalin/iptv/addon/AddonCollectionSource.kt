package tv.mitalin.iptv.addon

/**
 * One source entry of a collection folder as stored: an add-on catalog ("addon", the default),
 * a Trakt list ("trakt") or a TMDB list ("tmdb"). Every field may be missing.
 */
data class AddonCollectionSource(
    val provider: String? = null,
    val title: String? = null,
    val addonId: String? = null,
    val type: String? = null,
    val catalogId: String? = null,
    val genre: String? = null,
    val traktListId: Long? = null,
    val mediaType: String? = null,
    val sortBy: String? = null,
    val sortHow: String? = null,
)
