/*
 * Resolves a collection folder's catalogue source to a catalogue in the installed add-on
 * manifests, and explains in words why a folder stayed unresolved. matchAddonCatalogSource builds
 * candidate ids and a list of add-ons tied to the source, then runs four match tiers over those
 * add-ons and, failing that, over every enabled add-on, with each tier check done by
 * findCatalogInAddon. diagnoseUnresolvedFolder stands apart and judges from counts the caller
 * supplies. No state is kept between calls.
 */
package tv.mitalin.iptv.addon

/** Resolves Nuvio collection folder sources against locally installed addon catalogues. */
object CollectionFolderMatcher {

    /**
     * Listed from strictest to loosest, which is the order matchAddonCatalogSource tries them: one
     * tier is checked on every add-on in a pass before the next tier starts.
     */
    enum class MatchTier {
        EXACT_TYPE_AND_ID,
        WRAPPED_TYPE_AND_ID,
        EXACT_ID_ONLY,
        WRAPPED_ID_ONLY,
    }

    data class MatchedAddonCatalog(
        val addonUrl: String,
        val type: String,
        val catalogId: String,
        val genre: String?,
    )

    /** Trimmed catalog id first, then the trimmed part after its last comma. */
    private fun candidateCatalogIds(catalogId: String): List<String> {
        /**
         * For " top, popular " this gives ["top, popular", "popular"]; with no comma both entries
         * are the same and distinct() keeps one.
         */
        val trimmed = catalogId.trim()
        val short = trimmed.substringAfterLast(",").trim()
        return listOf(trimmed, short)
            .filter { it.isNotBlank() }
            .distinct()
    }

    private fun isWrappedIdMatch(manifestId: String, catalogId: String): Boolean {
        // Needs at least a separator before catalogId, so "com.x:top" wraps "top", while "top" and
        // "xtop" do not.
        if (manifestId.length <= catalogId.length) return false
        return manifestId.endsWith(".$catalogId", ignoreCase = true) ||
            manifestId.endsWith(":$catalogId", ignoreCase = true)
    }

    /**
     * Lowercasing makes "TV" equal "tv"; series and tv are then treated as one type.
     */
    private fun normalizeTypeMatch(manifestType: String, sourceType: String): Boolean {
        val mt = manifestType.trim().lowercase()
        val st = sourceType.trim().lowercase()
        if (mt == st) return true
        return (mt == "series" || mt == "tv") && (st == "series" || st == "tv")
    }

    private fun findCatalogInAddon(
        addon: AddonRepository.Addon,
        sourceType: String,
        idsToTry: List<String>,
        tier: MatchTier,
    ): AddonCatalog? {
        // An add-on with no manifest has no catalogues and never matches.
        val catalogs = addon.manifest?.safeCatalogs ?: emptyList()
        if (catalogs.isEmpty() || idsToTry.isEmpty()) return null
        // Each tier returns the first qualifying catalogue in manifest order.
        return when (tier) {
            MatchTier.EXACT_TYPE_AND_ID -> catalogs.firstOrNull { cat ->
                normalizeTypeMatch(cat.type, sourceType) &&
                    idsToTry.any { id -> cat.id.equals(id, ignoreCase = true) }
            }
            MatchTier.WRAPPED_TYPE_AND_ID -> catalogs.firstOrNull { cat ->
                normalizeTypeMatch(cat.type, sourceType) &&
                    idsToTry.any { id -> isWrappedIdMatch(cat.id, id) }
            }
            MatchTier.EXACT_ID_ONLY -> catalogs.firstOrNull { cat ->
                idsToTry.any { id -> cat.id.equals(id, ignoreCase = true) }
            }
            MatchTier.WRAPPED_ID_ONLY -> catalogs.firstOrNull { cat ->
                idsToTry.any { id -> isWrappedIdMatch(cat.id, id) }
            }
        }
    }

    /** Explains why a collection folder could not be resolved. */
    fun diagnoseUnresolvedFolder(
        folder: AddonCollectionFolder,
        addonSourceCount: Int,
        matchedAddonCount: Int,
        traktAuthenticated: Boolean,
    ): String {
        val catSources = folder.effectiveCatalogSources
        val traktSources = folder.effectiveTraktSources
        // A folder whose only sources are TMDB gets this message whatever the counts are.
        if (folder.tmdbSourceCount > 0 && catSources.isEmpty() && traktSources.isEmpty()) {
            return "Uses Nuvio built-in TMDB (not supported in Mitalin)"
        }
        // Names at most three distinct, non-blank add-on ids from the sources.
        if (catSources.isNotEmpty() && addonSourceCount == 0) {
            val missingAddons = catSources
                .map { it.addonId.trim() }
                .filter { it.isNotEmpty() }
                .distinct()
                .take(3)
            if (missingAddons.isNotEmpty()) {
                return "Missing add-on: ${missingAddons.joinToString(", ")}"
            }
        }
        if (traktSources.isNotEmpty() && matchedAddonCount == 0 && !traktAuthenticated) {
            return "Sign in to load Trakt public lists"
        }
        return "No matching add-on catalogue installed"
    }

    /**
     * Resolves a collection catalog source to a concrete manifest catalog on installed addons.
     * Prefers the source addon when multiple add-ons share the same catalog id.
     *
     * Tries exact ids, then ids wrapped as `<prefix>.<id>` or `<prefix>:<id>`, first with a
     * matching type and then regardless of type. As a last resort the first candidate id is
     * used on the first matching source add-on.
     */
    fun matchAddonCatalogSource(
        src: AddonCollectionCatalogSource,
        enabledAddons: List<AddonRepository.Addon>,
    ): MatchedAddonCatalog? {
        if (enabledAddons.isEmpty()) return null
        // A blank source type is treated as movie in type matching and the fallback.
        val sourceType = src.type.trim().ifBlank { "movie" }
        val idsToTry = candidateCatalogIds(src.catalogId)
        val sourceGenre = src.genre?.trim()?.takeIf { it.isNotEmpty() }
        // A blank addonId leaves no scoped add-ons, so only the global pass can match and the
        // final fallback cannot apply.
        val scopedAddons = if (src.addonId.isNotBlank()) {
            enabledAddons.filter { addon ->
                (addon.manifest?.id ?: "").equals(src.addonId, ignoreCase = true) ||
                    addon.url.equals(src.addonId, ignoreCase = true) ||
                    addon.url.contains(src.addonId, ignoreCase = true)
            }
        } else {
            emptyList()
        }
        val tiers = listOf(
            MatchTier.EXACT_TYPE_AND_ID,
            MatchTier.WRAPPED_TYPE_AND_ID,
            MatchTier.EXACT_ID_ONLY,
            MatchTier.WRAPPED_ID_ONLY,
        )
        // The scoped pass comes first so that the source's own add-on wins when several add-ons
        // share a catalogue id.
        for (tier in tiers) {
            for (addon in scopedAddons) {
                val cat = findCatalogInAddon(addon, sourceType, idsToTry, tier) ?: continue
                // A blank manifest catalogue type is replaced by the source type.
                return MatchedAddonCatalog(
                    addonUrl = addon.url,
                    type = cat.type.ifBlank { sourceType },
                    catalogId = cat.id,
                    genre = sourceGenre,
                )
            }
        }
        // Covers every enabled add-on, scoped ones included, with the same tier order.
        for (tier in tiers) {
            for (addon in enabledAddons) {
                val cat = findCatalogInAddon(addon, sourceType, idsToTry, tier) ?: continue
                return MatchedAddonCatalog(
                    addonUrl = addon.url,
                    type = cat.type.ifBlank { sourceType },
                    catalogId = cat.id,
                    genre = sourceGenre,
                )
            }
        }
        // No manifest catalog matched: fall back to the first source add-on with the first candidate id.
        val fallbackAddon = scopedAddons.firstOrNull()
        // idsToTry is empty only when the trimmed catalogue id is blank, so this alternative is
        // then blank too and the result is null.
        val fallbackCatalogId = idsToTry.firstOrNull() ?: src.catalogId.trim()
        if (fallbackAddon != null && fallbackCatalogId.isNotBlank()) {
            return MatchedAddonCatalog(
                addonUrl = fallbackAddon.url,
                type = sourceType,
                catalogId = fallbackCatalogId,
                genre = sourceGenre,
            )
        }
        return null
    }
}
