/*
 * Describes one collection folder: its display settings plus a mixed list of sources from
 * different providers. Computed getters turn the raw entries into normalized, de-duplicated Trakt
 * and addon catalog feed lists. These lists are rebuilt on every read and never cached. A missing
 * provider counts as "addon".
 */
package tv.mitalin.iptv.addon

data class AddonCollectionFolder(
    val id: String = "",
    val title: String = "",
    val coverImageUrl: String? = null,
    val focusGifUrl: String? = null,
    val focusGifEnabled: Boolean? = true,
    val coverEmoji: String? = null,
    val tileShape: String? = "SQUARE",
    val hideTitle: Boolean? = false,
    val heroBackdropUrl: String? = null,
    val heroVideoUrl: String? = null,
    val titleLogoUrl: String? = null,
    val sources: List<AddonCollectionSource>? = null,
    val catalogSources: List<AddonCollectionCatalogSource>? = null
) {
    /**
     * Provider is trimmed and lowercased before comparing, so " TMDB " counts. Entries counted
     * here appear in neither effective list.
     */
    val tmdbSourceCount: Int
        get() = (sources ?: emptyList()).count { source ->
            (source.provider ?: "addon").trim().lowercase() == "tmdb"
        }

    /**
     * Counts after de-duplication, so two identical Trakt entries add one. TMDB entries are not
     * included.
     */
    val effectiveSourceCount: Int
        get() = effectiveCatalogSources.size + effectiveTraktSources.size

    /**
     * Trakt list entries of [sources] with a positive list id, normalized and
     * de-duplicated by list id, media type and sort settings.
     */
    val effectiveTraktSources: List<AddonCollectionTraktSource>
        get() {
            val out = ArrayList<AddonCollectionTraktSource>()
            val seen = HashSet<String>()
            for (src in sources ?: emptyList()) {
                val provider = (src.provider ?: "addon").trim().lowercase()
                val listId = src.traktListId ?: 0L
                // Skips other providers and Trakt entries whose list id is null, zero or negative.
                if (provider != "trakt" || listId <= 0L) continue
                // Media type falls back to the source's type, then to "movie". Only "series",
                // "show" or "tv" become "series"; any other value, such as "anime", becomes
                // "movie".
                val mediaType = (src.mediaType ?: src.type ?: "movie")
                    .trim()
                    .lowercase()
                    .let { if (it == "series" || it == "show" || it == "tv") "series" else "movie" }
                // A blank or missing sortBy becomes "rank". Any sortHow other than "desc" becomes
                // "asc".
                val sortBy = src.sortBy?.trim()?.lowercase()?.takeIf { it.isNotBlank() } ?: "rank"
                val sortHow = when (src.sortHow?.trim()?.lowercase()) {
                    "desc" -> "desc"
                    else -> "asc"
                }
                val eff = AddonCollectionTraktSource(
                    title = src.title?.trim().orEmpty(),
                    traktListId = listId,
                    mediaType = mediaType,
                    sortBy = sortBy,
                    sortHow = sortHow
                )
                // The title is not part of the key, so entries that differ only by title keep the
                // first one seen.
                val key = "${eff.traktListId}|${eff.mediaType}|${eff.sortBy}|${eff.sortHow}"
                if (seen.add(key)) {
                    out.add(eff)
                }
            }
            return out
        }

    /**
     * Addon catalog feeds of this folder: addon entries of [sources] plus
     * [catalogSources], normalized and de-duplicated case-insensitively.
     */
    val effectiveCatalogSources: List<AddonCollectionCatalogSource>
        get() {
            val out = ArrayList<AddonCollectionCatalogSource>()
            val seen = HashSet<String>()
            for (src in sources ?: emptyList()) {
                val provider = (src.provider ?: "addon").trim().lowercase()
                if (provider != "addon") continue
                val addonId = src.addonId?.trim().orEmpty()
                val catalogId = src.catalogId?.trim().orEmpty()
                // The entry is kept when either the addon id or the catalog id is present.
                if (addonId.isBlank() && catalogId.isBlank()) continue
                val eff = AddonCollectionCatalogSource(
                    addonId = addonId,
                    type = (src.type ?: "movie").trim().takeIf { it.isNotBlank() } ?: "movie",
                    catalogId = catalogId,
                    genre = src.genre?.trim()?.takeIf { it.isNotBlank() }
                )
                // Type keeps its casing, but the key is lowercased. So "Movie" and "movie" with
                // the same ids collapse, and the first casing wins.
                val key = "${eff.addonId}|${eff.type}|${eff.catalogId}|${eff.genre.orEmpty()}".lowercase()
                if (seen.add(key)) out.add(eff)
            }
            // The same seen set is used here, so a duplicate in catalogSources loses to the
            // matching entry from sources.
            for (src in catalogSources ?: emptyList()) {
                val addonId = src.addonId.trim()
                val catalogId = src.catalogId.trim()
                if (addonId.isBlank() && catalogId.isBlank()) continue
                val eff = AddonCollectionCatalogSource(
                    addonId = addonId,
                    type = src.type.trim().takeIf { it.isNotBlank() } ?: "movie",
                    catalogId = catalogId,
                    genre = src.genre?.trim()?.takeIf { it.isNotBlank() }
                )
                val key = "${eff.addonId}|${eff.type}|${eff.catalogId}|${eff.genre.orEmpty()}".lowercase()
                if (seen.add(key)) out.add(eff)
            }
            return out
        }
}
