/*
 * Holds detail metadata mapped from JSON by Gson. Several fields accept alternate JSON keys, and
 * cast and director go through StringListAdapter. castNames and directorNames pick names from the
 * top-level lists or from appExtras.
 */
package tv.mitalin.iptv.addon

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

/** Detail metadata response. */
data class MetaDetail(
    val id: String = "",
    val type: String = "",
    val name: String = "",
    val poster: String? = null,
    val background: String? = null,
    val logo: String? = null,
    val description: String? = null,
    val year: String? = null,
    val releaseInfo: String? = null,
    val imdbRating: String? = null,
    @SerializedName(value = "genres", alternate = ["genre"]) val genres: List<String>? = null,
    val runtime: String? = null,
    @JsonAdapter(StringListAdapter::class) val cast: List<String>? = null,
    @JsonAdapter(StringListAdapter::class) val director: List<String>? = null,
    val released: String? = null,
    val videos: List<MetaVideo>? = null,
    val trailers: List<MetaVideo>? = null,
    @SerializedName("app_extras") val appExtras: AppExtras? = null,
    @SerializedName(value = "certification", alternate = ["content_rating", "ageRating", "mpaa"]) val classification: String? = null,
    val sourceAddonUrl: String? = null,
    val imdbId: String? = null,
    val tmdbId: Int? = null,
) {
    /**
     * A non-null cast wins even when empty, so appExtras is read only when cast is null. Extras
     * entries with a null name are dropped.
     */
    val castNames: List<String> get() = cast ?: appExtras?.cast?.mapNotNull { it.name }.orEmpty()
    /**
     * Uses the same rule as castNames: a non-null director list is returned as is, otherwise the
     * named appExtras directors, or an empty list.
     */
    val directorNames: List<String> get() = director ?: appExtras?.directors?.mapNotNull { it.name }.orEmpty()
}
