/*
 * Wraps an addon MetaPreview as a catalog row with watched, rating-override and source-key extras;
 * the background image is preferred for the row image, falling back to the poster.
 */
package app.addon.ui

import tv.mitalin.iptv.addon.MetaPreview

data class CatalogItem(
    val preview: MetaPreview,
    val watched: Boolean = false,
    val ratingOverride: String? = null,
    val sourceKey: Long? = null
) : BaseCatalogItem() {
    override val title: String get() = preview.name
    override val image: String? get() = preview.background ?: preview.poster
    override val posterUrl: String? get() = preview.poster
    override val isWatched: Boolean get() = watched

    override fun toString(): String =
        "Catalog(preview=$preview, watched=$watched, ratingOverride=$ratingOverride, sourceKey=$sourceKey)"
}
