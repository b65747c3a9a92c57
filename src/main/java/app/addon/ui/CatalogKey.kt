package app.addon.ui

/** Identifies an addon catalog, optionally narrowed to a genre. */
internal data class CatalogKey(
    val addonUrl: String,
    val type: String,
    val catalogId: String,
    val genre: String?,
) : TraktListSpec {
    /**
     * Replaces the data class default so the text starts with "Addon(" while still listing all
     * four fields.
     */
    override fun toString(): String =
        "Addon(addonUrl=$addonUrl, type=$type, catalogId=$catalogId, genre=$genre)"
}
