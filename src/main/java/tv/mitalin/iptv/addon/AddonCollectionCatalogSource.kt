/*
 * Identifies one catalog by addon, type and catalog id, with an optional genre.
 */
package tv.mitalin.iptv.addon

data class AddonCollectionCatalogSource(
    val addonId: String = "",
    val type: String = "movie",
    val catalogId: String = "",
    val genre: String? = null,
)
