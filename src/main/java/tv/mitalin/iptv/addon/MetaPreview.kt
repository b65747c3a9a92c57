package tv.mitalin.iptv.addon

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName

/** One item of a catalog response (`metas` array). */
data class MetaPreview(
    val id: String = "",
    val type: String = "",
    val name: String = "",
    val poster: String? = null,
    val background: String? = null,
    val logo: String? = null,
    val description: String? = null,
    val releaseInfo: String? = null,
    val year: String? = null,
    val released: String? = null,
    val imdbRating: String? = null,
    @SerializedName(value = "genres", alternate = ["genre"]) val genres: List<String>? = null,
    @JsonAdapter(StringListAdapter::class) val cast: List<String>? = null,
    @JsonAdapter(StringListAdapter::class) val director: List<String>? = null,
    val runtime: String? = null,
    @SerializedName("app_extras") val appExtras: AppExtras? = null,
    @SerializedName(value = "certification", alternate = ["content_rating", "ageRating", "mpaa"]) val classification: String? = null,
) {
    /** Same precedence as [MetaDetail.castNames]. */
    val castNames: List<String> get() = cast ?: appExtras?.cast?.mapNotNull { it.name }.orEmpty()
    /** Same precedence as [MetaDetail.directorNames]. */
    val directorNames: List<String> get() = director ?: appExtras?.directors?.mapNotNull { it.name }.orEmpty()
}
