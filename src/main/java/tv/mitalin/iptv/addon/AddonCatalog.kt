package tv.mitalin.iptv.addon

import com.google.gson.annotations.SerializedName

/** One catalog the addon publishes (e.g. "Popular Movies"). */
data class AddonCatalog(
    val type: String = "",
    val id: String = "",
    val name: String = "",
    val extra: List<CatalogExtra>? = emptyList(),
    @SerializedName("extraSupported") val extraSupported: List<String>? = null
) {
    /** The name, or the capitalized type when the name is blank. */
    val safeName: String get() = (name ?: "").ifBlank { type.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() } }

    /** True if this catalog accepts a search query (by its extras, with a fallback on the catalog id). */
    val supportsSearch: Boolean
        get() = (extra.orEmpty().any { it.name.equals("search", ignoreCase = true) }) ||
                (extraSupported.orEmpty().any { it.equals("search", ignoreCase = true) }) ||
                (id.contains("search", ignoreCase = true))
}
