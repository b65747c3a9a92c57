package tv.mitalin.iptv.addon

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

/**
 * Stremio addon manifest.
 *
 * The friendly fields (id, name, version, description, logo) are surfaced
 * for the addon picker UI, and the raw `resources` / `types` /
 * `idPrefixes` are kept so callers can decide which addons serve an item.
 */
data class AddonManifest(
    val id: String = "",
    val name: String = "",
    val version: String = "",
    val description: String? = null,
    val logo: String? = null,
    val background: String? = null,
    /** Catalog declarations used by the Browse and Home screens. */
    @SerializedName("catalogs") val catalogs: List<AddonCatalog>? = emptyList(),
    /** Content types this addon services (movie, series, tv). */
    @SerializedName("types")    val types:    List<String>? = emptyList(),
    /**
     * Id prefixes this addon serves (typically ["tt"] for IMDb IDs).
     */
    @SerializedName("idPrefixes") val idPrefixes: List<String>? = emptyList(),
    /**
     * Stremio resources supported by this addon. Elements are either strings
     * ("catalog", "meta", "stream", "subtitles", "addon_catalog") or small
     * objects ({name, types, idPrefixes}). They are kept raw because resource
     * objects may scope a resource to a subset of types and id prefixes.
     */
    @SerializedName("resources") val resources: List<JsonElement>? = null,
) {
    /** Catalogs we should expose in the Browse screen — any catalog with
     *  both `type` and `id` set. */
    val safeCatalogs: List<AddonCatalog>
        get() = (catalogs ?: emptyList()).filter { !it.type.isNullOrBlank() && !it.id.isNullOrBlank() }
    /**
     * Catalogs safe to show on the customizable Home screen.
     *
     * Excludes catalogs that have a required extra, catalogs whose extras are
     * all `search`, and the known search/calendar catalog ids.
     */
    val homeCatalogs: List<AddonCatalog>
        get() = safeCatalogs.filter { catalog ->
            val catalogId = catalog.id?.lowercase().orEmpty()
            val extra = catalog.extra ?: emptyList()
            val requiresUserInput = extra.any { it.isRequired }
            // An empty extra list is not search-only, so catalogs with no extras stay on Home.
            val looksLikeSearchOnly = extra.isNotEmpty() && extra.all { it.name.equals("search", ignoreCase = true) }
            !requiresUserInput && !looksLikeSearchOnly && !catalogId.equals("bp-search") &&
                !catalogId.endsWith(":search.movie") && !catalogId.endsWith(":search.series") &&
                !catalogId.endsWith(":calendar-videos") && !catalogId.endsWith(".search")
        }

    /**
     * True when the manifest explicitly declares the Stremio `meta` resource,
     * either as a string or as a resource object named `meta`.
     */
    fun isExplicitMetaAddon(): Boolean =
        resources?.any { isMetaString(it) || isMetaObject(it) } == true

    /**
     * Indicates whether this addon serves `meta` for the given type/id.
     *
     * - If `resources` is missing or empty, the addon is treated as a
     *   catch-all and this returns true.
     * - Otherwise the result follows [metaMatchRank]: only `meta` resources
     *   count, and optional resource-object `types` and `idPrefixes` refine
     *   the request.
     */
    fun supportsMeta(type: String, id: String): Boolean {
        if (resources.isNullOrEmpty()) return true
        // Ranks 0 and 1 both count as support.
        return metaMatchRank(type, id) < 2
    }

    /**
     * This is one-way. A "series" request matches a declared "tv", but a "tv" request does not
     * match a declared "series".
     */
    private fun typeMatches(declaredType: String, requestedType: String): Boolean =
        declaredType.equals(requestedType, ignoreCase = true) ||
            (requestedType.equals("series", ignoreCase = true) && declaredType.equals("tv", ignoreCase = true))

    private fun isMetaString(element: JsonElement?): Boolean =
        element != null && element.isJsonPrimitive && element.asJsonPrimitive.isString &&
            element.asString.equals("meta", ignoreCase = true)

    private fun isMetaObject(element: JsonElement?): Boolean {
        if (element == null || !element.isJsonObject) return false
        val name = element.asJsonObject.get("name")?.takeIf { it.isJsonPrimitive }?.asString
        return name?.equals("meta", ignoreCase = true) == true
    }

    /**
     * Rank how well this addon serves [type]/[id].
     *
     * With explicit resources: 0 = a declared idPrefix matches the id,
     * 1 = a `meta` resource has a compatible type and no idPrefix restriction,
     * 2 = no compatible `meta` resource.
     * Without resources: 1 = root types and idPrefixes allow the target,
     * 2 = they do not.
     */
    fun metaMatchRank(type: String, id: String): Int {
        if (resources == null || resources.isEmpty()) {
            // No explicit resource arrays: use the manifest root type +
            // idPrefixes as the scope.
            val typeOk = types.orEmpty().isEmpty() || types.orEmpty().any { declaredType ->
                typeMatches(declaredType, type)
            }
            // Blank prefixes are ignored, so [""] means no id restriction.
            val prefixes = idPrefixes.orEmpty().filter { !it.isBlank() }
            val idOk = prefixes.isEmpty() || prefixes.any { prefix ->
                id.startsWith(prefix, ignoreCase = true)
            }
            // Without resources the best rank is 1, even when a root prefix matches the id.
            return if (typeOk && idOk) 1 else 2
        }

        var compatible = false
        for (element in resources) {
            val meta = isMetaString(element)
            val metaObject = isMetaObject(element)
            if (!meta && !metaObject) continue

            // An object's own `types` array replaces the root `types`; only a missing or non-array
            // `types` falls back to the root list, and a plain "meta" string always uses the root
            // list.
            val scopedTypes = if (metaObject) arrayStrings(element, "types") ?: types.orEmpty() else types.orEmpty()
            val typeOk = scopedTypes.isEmpty() || scopedTypes.any { declaredType ->
                typeMatches(declaredType, type)
            }
            if (!typeOk) continue

            val scopedIds = if (metaObject) arrayStrings(element, "idPrefixes") ?: idPrefixes.orEmpty() else idPrefixes.orEmpty()
            val scopedPrefixes = scopedIds.filter { !it.isBlank() }
            if (scopedPrefixes.isEmpty()) {
                compatible = true
            } else if (scopedPrefixes.any { prefix -> id.startsWith(prefix, ignoreCase = true) }) {
                // The first prefix match wins at once. A compatible resource without prefixes only
                // sets the flag, so a later prefix match can still return 0. Example:
                // [{name:"meta", types:["tv"], idPrefixes:["tt"]}] with ("series", "tt123") gives
                // 0.
                return 0
            }
        }
        return if (compatible) 1 else 2
    }

    private fun arrayStrings(element: JsonElement, key: String): List<String>? {
        // This requires a JSON object. It is only called after isMetaObject, so asJsonObject
        // cannot throw here.
        val value = element.asJsonObject.get(key) ?: return null
        if (!value.isJsonArray) return null
        // Non-primitive and blank items are dropped. An array holding only blanks becomes an empty
        // list, which means no restriction rather than a fallback to the root list.
        return value.asJsonArray.mapNotNull { item ->
            item.takeIf { it.isJsonPrimitive }?.asString?.takeIf { !it.isBlank() }
        }
    }
}
