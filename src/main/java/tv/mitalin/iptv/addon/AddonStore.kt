/*
 * Keeps the addon URL list, per-profile disabled sets, a manifest cache and playback and display
 * settings in one SharedPreferences file. It also reads the active profile, each profile's allow
 * list and kind, and the parental policy from other stores. Every URL passes through canonicalize
 * before it is compared or stored, and comparisons ignore case. visibleUrls filters the installed
 * list per profile, and most mutators build on it. After a change they write the URL list with
 * saveUrls, which bumps a revision counter other code can poll. Changing which URL is the rotating
 * addon also rewrites catalog keys in per-profile order stores and the global layout store.
 */
package tv.mitalin.iptv.addon

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonPrimitive
import com.google.gson.reflect.TypeToken
import tv.mitalin.iptv.data.ChannelOrderComparator
import tv.mitalin.iptv.data.ParentalControl
import tv.mitalin.iptv.data.ProfileAddonStore
import tv.mitalin.iptv.data.ProfileRepository
import tv.mitalin.iptv.data.ProfileSourceOrderStore

/**
 * Keeps installed addon URLs, per-profile disabled addons, cached addon manifests
 * and playback/display preferences in SharedPreferences.
 */
class AddonStore(internal val context: Context) {
    /**
     * Backs every key in the companion object; the profile and order data live in other preference
     * files or stores.
     */
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val gson = Gson()

    /**
     * Falls back to "Default" both when the key is absent and when the stored value is null.
     */
    private fun activeProfileName(): String =
        context.getSharedPreferences("profile_prefs", Context.MODE_PRIVATE).getString("active_profile", "Default") ?: "Default"

    /**
     * Per-profile disabled key, using the name trimmed but with its case kept, e.g. " Kids " gives
     * "disabled_urls_Kids". An all-lowercase variant of this key is still read as a fallback by
     * disabledUrls.
     */
    private fun disabledKey(profileName: String = activeProfileName()) =
        "${KEY_DISABLED}_${profileName.trim()}"

    private fun disabledDirtyKey(profileName: String = activeProfileName()) =
        "${KEY_DISABLED_DIRTY}_${profileName.trim()}"

    private fun canonicalize(url: String): String? {
        val trimmed = Regex("^stremio://", RegexOption.IGNORE_CASE).replace(url.trim(), "https://")
        if (trimmed.isEmpty()) return null
        val queryIndex = trimmed.indexOf('?')
        val base = if (queryIndex >= 0) trimmed.substring(0, queryIndex) else trimmed
        val suffix = if (queryIndex >= 0) trimmed.substring(queryIndex) else ""
        val withoutSlash = base.trimEnd('/')
        // Only the path part is checked, so a "manifest.json" inside the query is left alone.
        val manifestStripped = if (withoutSlash.endsWith("/manifest.json", ignoreCase = true)) {
            withoutSlash.dropLast("/manifest.json".length)
        } else withoutSlash
        val cleaned = (manifestStripped + suffix).trimEnd('/')
        return cleaned.takeIf { it.isNotBlank() }
    }

    /**
     * Lowercased canonical form, used where cache keys must match regardless of case.
     */
    fun matchKey(url: String): String? = canonicalize(url)?.lowercase()

    /**
     * Decodes a fresh map on every call, so changes to it are lost unless the caller writes the
     * map back. Unreadable JSON gives an empty map rather than an exception.
     */
    private fun manifestCache(): MutableMap<String, AddonManifest> {
        val cached = prefs.getString(KEY_MANIFESTS, null)
        if (cached == null || cached.isBlank()) return mutableMapOf()
        val type = object : TypeToken<MutableMap<String, AddonManifest>>() {}.type
        return runCatching<MutableMap<String, AddonManifest>> { gson.fromJson(cached, type) }
            .getOrDefault(mutableMapOf())
    }

    private fun persistManifests() {
        prefs.edit().putString(KEY_MANIFESTS, gson.toJson(manifestCache())).apply()
    }

    /**
     * Read-then-increment of the stored counter. Every URL save, disabled-set save and profile
     * removal or rename goes through here.
     */
    private fun bumpRevision() {
        prefs.edit().putLong(KEY_REVISION, installedRevision() + 1).apply()
    }

    val appContext: Context get() = context.applicationContext

    // --- URL store ---
    fun installedRevision(): Long = prefs.getLong(KEY_REVISION, 0L)
    /**
     * Stored as a JSON array. A missing or corrupt value reads as empty.
     */
    fun installedUrls(): List<String> {
        val cached = prefs.getString(KEY_URLS, null) ?: return emptyList()
        val type = object : TypeToken<List<String>>() {}.type
        return runCatching<List<String>> { gson.fromJson(cached, type) }.getOrDefault(emptyList())
    }

    /**
     * Returns the installed URLs this profile may use, ordered by the profile's saved "addons"
     * order. Example: installed [A, B, C], mode "selected", allow list [c, a] gives [A, C] before
     * sorting.
     */
    fun visibleUrls(profileName: String = activeProfileName()): List<String> {
        val urls = installedUrls()

        val addonPrefs = context.getSharedPreferences("profile_addons", Context.MODE_PRIVATE)
        // An absent allow list is treated as empty, so in "selected" mode the profile then sees
        // nothing.
        val allowedJson = addonPrefs.getString("profile_$profileName", null)
        val allowed: List<String> = if (allowedJson == null) {
            emptyList()
        } else {
            runCatching<List<String>> { Gson().fromJson(allowedJson, object : TypeToken<List<String>>() {}.type) }
                .getOrDefault(emptyList())
        }
        val kind = context.getSharedPreferences("profile_kind", Context.MODE_PRIVATE)
            .getString("profile_$profileName", "default") ?: "default"
        val addonsOnly = kind == "addons_only"
        val policy = ParentalControl(context).loadPolicy(profileName)
        val addonMode = policy.addonMode

        // Each of these three guards returns an empty list before any ordering work.
        if (addonMode == "none") return emptyList()
        if (!policy.addons) return emptyList()
        // A profile of kind "addons_only" with no allow list sees nothing unless its mode is
        // "all".
        if (allowed.isEmpty() && addonsOnly && addonMode != "all") return emptyList()

        val savedOrder = ProfileSourceOrderStore(context).loadList(profileName, "addons")

        // Any addonMode other than "all" or "selected" yields no URLs.
        val result = when (addonMode) {
            "all" -> urls
            "selected" -> urls.filter { url -> allowed.any { it.equals(url, ignoreCase = true) } }
            else -> emptyList()
        }
        return result.sortedWith(ChannelOrderComparator(6, savedOrder))
    }

    fun canonicalizeUrl(url: String): String? = canonicalize(url)

    /**
     * Inserts the URL at the front of the combined list: the visible order first, then installed
     * URLs hidden from this profile. Returns false for an unusable URL or one already present.
     * Example: visible [B, A], hidden X, adding C stores [C, B, A, X].
     */
    fun addUrl(url: String): Boolean {
        val normalized = canonicalize(url) ?: return false
        val isRotatingAddon = AddonUrlRules.isRotatingAddonUrl(normalized)
        var retiredGoogleUrls = emptyList<String>()

        // Adding a rotating URL retires every other rotating URL, whether visible or only
        // installed, so that their catalog keys can be moved over below.
        if (isRotatingAddon) {
            val currentOrder = visibleUrls().mapNotNull { canonicalize(it) }
            retiredGoogleUrls = (currentOrder + installedUrls().mapNotNull { canonicalize(it) })
                .filter { AddonUrlRules.isRotatingAddonUrl(it) && !it.equals(normalized, ignoreCase = true) }
                .distinct()
        }

        val currentOrder = visibleUrls().mapNotNull { canonicalize(it) }
        
        val extras = installedUrls().mapNotNull { canonicalize(it) }.filter { extra -> visibleUrls().none { it.equals(extra, ignoreCase = true) } }
        
        // For a rotating addon, the other rotating entries are dropped from the list, so at most
        // one stays installed.
        var existingNormalized = (currentOrder + extras).let { combined ->
            combined.filter { entry ->
                if (!isRotatingAddon || !AddonUrlRules.isRotatingAddonUrl(entry)) true else entry == normalized
            }
        }
        
        // Only an exact string match counts as already present here; entries that differ in case
        // alone are removed by the next step instead.
        if (existingNormalized.isNotEmpty() && existingNormalized.contains(normalized)) return false
        
        val newNormalized = listOf(normalized) + existingNormalized.filterNot { it.equals(normalized, ignoreCase = true) }
        
        // Cached manifests of the retired rotating URLs are dropped, and their catalog order and
        // disabled keys are re-pointed at the new URL.
        if (isRotatingAddon) {
            val manifests = manifestCache()
            manifests.keys.toList().filter { AddonUrlRules.isRotatingAddonUrl(it) && it != normalized }.forEach { key -> manifests.remove(key) }
            prefs.edit().putString(KEY_MANIFESTS, gson.toJson(manifests)).apply()
            retiredGoogleUrls.forEach { retired -> remapCatalogKeysForUrlChange(retired, normalized) }
        }
        
        saveUrls(newNormalized)
        autoSeededOnly = false
        // The active profile's saved order is replaced with the full new list, hidden extras
        // included.
        syncActiveProfileOrder(newNormalized)
        return true
    }

    /**
     * Only changes a profile that already has an allow list. An empty list returns early and
     * leaves the profile as it was. A rotating URL replaces all other rotating entries and goes
     * first; any other URL is appended if it is not yet present, ignoring case.
     */
    fun addUrlToActiveProfile(url: String) {
        val canonical = canonicalize(url) ?: return
        val profileName = context.getSharedPreferences("profile_prefs", Context.MODE_PRIVATE).getString("active_profile", "Default") ?: "Default"
        val profileStore = ProfileAddonStore(context)
        val currentAddons = profileStore.getProfileAddons(profileName).toMutableList()
        if (currentAddons.isEmpty()) return
        val isRotatingAddon = AddonUrlRules.isRotatingAddonUrl(canonical)
        if (isRotatingAddon) {
            currentAddons.removeAll { AddonUrlRules.isRotatingAddonUrl(it) }
            currentAddons.add(0, canonical)
        } else {
            if (!currentAddons.any { it.equals(canonical, ignoreCase = true) }) {
                currentAddons.add(canonical)
            }
        }
        profileStore.saveProfileAddons(profileName, currentAddons)
    }

    /**
     * Returns false when the URL is unusable or not installed, which the unchanged list size
     * detects. Survivors are stored in canonical form.
     */
    fun removeUrl(url: String): Boolean {
        val normalized = canonicalize(url) ?: return false
        val before = installedUrls().mapNotNull { canonicalize(it) }
        val after = before.filterNot { it.equals(normalized, ignoreCase = true) }
        if (after.size == before.size) return false
        saveUrls(after)
        autoSeededOnly = false

        // Drops the manifest stored under this URL, matching keys regardless of case.
        val manifests = manifestCache()
        manifests.keys.toList().filter { it.equals(normalized, ignoreCase = true) }.forEach { key -> manifests.remove(key) }
        prefs.edit().putString(KEY_MANIFESTS, gson.toJson(manifests)).apply()
        
        val allProfiles = ProfileRepository(context).getProfiles()
        // Every profile's disabled set is cleaned, but only profiles that actually list the URL
        // are rewritten, so no other profile's revision is bumped.
        allProfiles.forEach { profile ->
            val disabled = disabledUrls(profile)
            if (disabled.isNotEmpty() && disabled.any { it.equals(normalized, ignoreCase = true) }) {
                saveDisabled(disabled.filterNot { it.equals(normalized, ignoreCase = true) }.toSet(), profile)
            }
        }
        
        // Only the active profile's allow list and saved order are cleaned below. Each is left
        // alone when empty.
        val activeProfileName = context.getSharedPreferences("profile_prefs", Context.MODE_PRIVATE).getString("active_profile", "Default") ?: "Default"
        val profileStore = ProfileAddonStore(context)
        val currentAddons = profileStore.getProfileAddons(activeProfileName)
        if (currentAddons.isNotEmpty()) {
            val cleaned = currentAddons.filterNot { it.equals(normalized, ignoreCase = true) }
            profileStore.saveProfileAddons(activeProfileName, cleaned)
        }

        val orderStore = ProfileSourceOrderStore(context)
        val currentOrder = orderStore.loadList(activeProfileName, "addons")
        if (currentOrder.isNotEmpty()) {
            val cleaned = currentOrder.filterNot { it.equals(normalized, ignoreCase = true) }
            orderStore.saveList(activeProfileName, "addons", cleaned)
        }
        return true
    }

    /**
     * Replaces the installed list with the given one, canonicalized and de-duplicated. It returns
     * true only when the stored list changes. An empty list with preserveProfileAccess set seeds
     * the defaults instead. An empty list without it clears all installed URLs.
     */
    fun replaceUrlsFromWeb(webManifestUrls: List<String>, preserveProfileAccess: Boolean = false): Boolean {
        val normalized = webManifestUrls.mapNotNull { canonicalize(it) }.distinct()
        if (normalized.isEmpty() && preserveProfileAccess) return seedDefaultUrlsIfNeeded()
        val current = installedUrls().mapNotNull { canonicalize(it) }
        // The seeded flags are set before the equality check, so even an unchanged list marks the
        // defaults as handled.
        defaultsSeeded = true
        autoSeededOnly = false

        // The order matters and case does not: [A, B] against [b, a] counts as a change, while [A,
        // B] against [a, b] does not.
        if (normalized.size == current.size && normalized.indices.all { i -> normalized[i].equals(current[i], ignoreCase = true) }) return false

        val cachedManifests = manifestCache()
        val liveKeys = normalized.mapNotNull { matchKey(it) }.toSet()
        // Drops cached manifests whose URL is no longer in the new list, comparing by matchKey.
        cachedManifests.keys.toList().filterNot { matchKey(it) in liveKeys }.forEach { key -> cachedManifests.remove(key) }
        prefs.edit().putString(KEY_MANIFESTS, gson.toJson(cachedManifests)).apply()

        val newRotating = normalized.firstOrNull { AddonUrlRules.isRotatingAddonUrl(it) }
        if (newRotating != null) {
            val profileStore = ProfileAddonStore(context)
            val allProfiles = ProfileRepository(context).getProfiles()
            
            // Retired rotating URLs are gathered from the old installed list and from every
            // profile's allow list, so keys are remapped even for URLs only a profile still
            // references.
            val previousRotating = (current + allProfiles.flatMap { profileStore.getProfileAddons(it) })
                .mapNotNull { canonicalize(it) }
                .filter { AddonUrlRules.isRotatingAddonUrl(it) && !it.equals(newRotating, ignoreCase = true) }
                .distinct()
            
            previousRotating.forEach { retired -> remapCatalogKeysForUrlChange(retired, newRotating) }

            ProfileRepository(context).getProfiles().forEach { profile ->
                val allowed = profileStore.getProfileAddons(profile)
                if (allowed.any { AddonUrlRules.isRotatingAddonUrl(it) && !it.equals(newRotating, ignoreCase = true) }) {
                    // Every rotating entry becomes the new URL and duplicates collapse, e.g. [R1,
                    // X, R2] with new R3 becomes [R3, X].
                    val updated = allowed.map { if (AddonUrlRules.isRotatingAddonUrl(it)) newRotating else it }.distinct()
                    profileStore.saveProfileAddons(profile, updated)
                }
            }
        }
        saveUrls(normalized)
        defaultsSeeded = true
        autoSeededOnly = false
        return true
    }

    /**
     * Lookup order: the trimmed per-profile key, then the lowercase form of it, then the single
     * global key, which only the active profile may inherit. Entries are canonicalized on read,
     * and corrupt JSON reads as an empty set.
     */
    fun disabledUrls(profileName: String = activeProfileName()): Set<String> {
        var cached = prefs.getString(disabledKey(profileName), null)
        if (cached == null) {
            cached = prefs.getString("${KEY_DISABLED}_${profileName.trim().lowercase()}", null)
        }

        if (cached == null && profileName.equals(activeProfileName(), ignoreCase = true)) {
            cached = prefs.getString(KEY_DISABLED, null)
        }
        if (cached == null) return emptySet()

        val type = object : TypeToken<Set<String>>() {}.type
        val parsed = runCatching<Set<String>> { gson.fromJson(cached, type) }.getOrDefault(emptySet())
        return parsed.mapNotNull { canonicalize(it) }.toSet()
    }

    /**
     * A URL is enabled only if the profile can see it and it is not in the profile's disabled set.
     */
    fun isEnabled(url: String, profileName: String = activeProfileName()): Boolean {
        val normalized = canonicalize(url) ?: return false
        if (!hasAccess(normalized, profileName)) return false
        return disabledUrls(profileName).none { it.equals(normalized, ignoreCase = true) }
    }

    /**
     * Disabling is always recorded, but enabling is ignored for URLs the profile cannot see. Each
     * call also sets the profile's dirty flag, which setDisabledUrls does not.
     */
    fun setEnabled(url: String, enabled: Boolean, profileName: String = activeProfileName()) {
        val normalized = canonicalize(url) ?: return
        if (enabled && !hasAccess(normalized, profileName)) return
        val disabled = disabledUrls(profileName).toMutableSet()
        disabled.removeAll { it.equals(normalized, ignoreCase = true) }
        if (!enabled) disabled.add(normalized)
        saveDisabled(disabled, profileName)
        markDisabledDirty(profileName, true)
    }

    fun setDisabledUrls(profileName: String, urls: Collection<String>): Boolean {
        val normalized = urls.mapNotNull { canonicalize(it) }.toSet()
        val current = disabledUrls(profileName)
        // A no-op only when the sets match ignoring case and the per-profile key already exists.
        // Data found only under a fallback key is therefore rewritten under the current key.
        if (normalized.size == current.size &&
            normalized.all { url -> current.any { it.equals(url, ignoreCase = true) } } &&
            prefs.contains(disabledKey(profileName))
        ) return false
        saveDisabled(normalized, profileName)
        return true
    }

    fun isDisabledDirty(profileName: String = activeProfileName()): Boolean = prefs.getBoolean(disabledDirtyKey(profileName), false)

    /**
     * Clearing removes the key rather than storing false, and only when it exists, so nothing is
     * written when there is nothing to clear.
     */
    fun markDisabledDirty(profileName: String = activeProfileName(), dirty: Boolean = true) {
        val key = disabledDirtyKey(profileName)
        if (dirty) prefs.edit().putBoolean(key, true).apply() else if (prefs.contains(key)) prefs.edit().remove(key).apply()
    }

    /**
     * Removes both disabled-key forms and the dirty flag, so nothing of the profile's disabled
     * data is left behind.
     */
    fun removeProfile(name: String) {
        val key = disabledKey(name)
        prefs.edit()
            .remove(key)
            .remove("${KEY_DISABLED}_${name.trim().lowercase()}")
            .remove(disabledDirtyKey(name))
            .apply()
        bumpRevision()
    }

    fun renameProfile(oldName: String, newName: String) {
        // Read before any edits, so data found under a fallback key is carried over to the new
        // name.
        val disabled = disabledUrls(oldName)
        val oldKey = disabledKey(oldName)
        val legacyOldKey = "${KEY_DISABLED}_${oldName.trim().lowercase()}"
        val newKey = disabledKey(newName)
        val oldDirtyKey = disabledDirtyKey(oldName)
        val newDirtyKey = disabledDirtyKey(newName)
        val edit = prefs.edit()
        // The guards keep a key from being removed when old and new names map to the same key,
        // e.g. a rename that only adds surrounding spaces.
        if (oldKey != newKey) edit.remove(oldKey)
        if (legacyOldKey != newKey) edit.remove(legacyOldKey)
        if (isDisabledDirty(oldName)) edit.putBoolean(newDirtyKey, true)
        if (oldDirtyKey != newDirtyKey) edit.remove(oldDirtyKey)
        edit.putString(newKey, gson.toJson(disabled)).apply()
        bumpRevision()
    }

    /**
     * Access means being in visibleUrls, so it follows the profile's parental policy and allow
     * list.
     */
    fun hasAccess(url: String, profileName: String = activeProfileName()): Boolean {
        val normalized = canonicalize(url) ?: return false
        return visibleUrls(profileName).any { it.equals(normalized, ignoreCase = true) }
    }

    /**
     * True when the profile has at least one visible, non-disabled URL other than the two
     * defaults, comparing in lowercase.
     */
    fun hasNonDefaultAddons(profileName: String = activeProfileName()): Boolean {
        val defaults = setOf(DEFAULT_ADDON_URL.lowercase(), DEFAULT_SUBTITLE_ADDON_URL.lowercase())
        val disabled = disabledUrls(profileName).map { it.lowercase() }.toSet()
        return visibleUrls(profileName)
            .mapNotNull { canonicalize(it)?.lowercase() }
            .any { it !in defaults && it !in disabled }
    }

    /**
     * Stored under the canonical URL with its case kept. Read-modify-write of the whole cache.
     */
    fun cacheManifest(url: String, manifest: AddonManifest) {
        val normalized = canonicalize(url) ?: return
        val manifests = manifestCache().also { it[normalized] = manifest }
        prefs.edit().putString(KEY_MANIFESTS, gson.toJson(manifests)).apply()
    }

    /**
     * Tries the exact canonical key, then any key with the same matchKey. Built-in manifests for
     * the two default URLs are the last resort; these have no catalogs and are not written to the
     * cache.
     */
    fun cachedManifest(url: String): AddonManifest? {
        val normalized = canonicalize(url) ?: return null
        val manifests = manifestCache()
        manifests[normalized]?.let { return it }
        val key = normalized.lowercase()
        manifests.entries.firstOrNull { matchKey(it.key) == key }?.value?.let { return it }
        
        val version = "1.0.0"
        val typeListDynamic = listOf("movie", "series")
        return when (key) {
            DEFAULT_ADDON_URL.lowercase() -> AddonManifest(
                id = "com.linvo.cinemeta",
                name = "Cinemeta",
                version = "3.0.13",
                description = "The official addon for movie and series catalogs",
                logo = "https://v3-cinemeta.strem.io/Imagen-Cinemeta-2023.png",
                catalogs = emptyList(),
                resources = typeListDynamic.map { JsonPrimitive(it) }
            )
            DEFAULT_SUBTITLE_ADDON_URL.lowercase() -> AddonManifest(
                id = "org.stremio.opensubtitlesv3",
                name = "OpenSubtitles v3",
                version = version,
                description = "OpenSubtitles v3 Addon for Stremio",
                catalogs = emptyList(),
                resources = listOf("movie", "series").map { JsonPrimitive(it) }
            )
            else -> null
        }
    }

    fun clearManifestCache() { prefs.edit().remove(KEY_MANIFESTS).apply() }

    /**
     * Clears every preference except the URL list, the manifest cache, the launch flag, the
     * revision, the disabled sets and both seeding flags. These are read first and written back
     * after the clear.
     */
    fun resetToAddons() {
        val urlsJson = prefs.getString(KEY_URLS, null)
        val manifestsJson = prefs.getString(KEY_MANIFESTS, null)
        val launch = launchToAddons
        val revision = installedRevision()
        val legacyDisabled = prefs.getString(KEY_DISABLED, null)
        // Per-profile disabled lists survive the reset
        val profileDisabled = prefs.all
            .filter { (key, value) -> key.startsWith("${KEY_DISABLED}_") && value is String }
            .mapValues { it.value as String }
        val seeded = defaultsSeeded
        val seededOnly = autoSeededOnly
        prefs.edit().clear().apply()
        val edit = prefs.edit()
        if (urlsJson != null) edit.putString(KEY_URLS, urlsJson)
        if (manifestsJson != null) edit.putString(KEY_MANIFESTS, manifestsJson)
        edit.putBoolean(KEY_LAUNCH_ADDONS, launch)
        edit.putLong(KEY_REVISION, revision)
        if (legacyDisabled != null) edit.putString(KEY_DISABLED, legacyDisabled)
        profileDisabled.forEach { (key, value) -> edit.putString(key, value) }
        edit.putBoolean(KEY_DEFAULTS_SEEDED, seeded)
        edit.putBoolean(KEY_AUTO_SEEDED_ONLY, seededOnly)
        edit.apply()
    }

    /**
     * On the first run with nothing installed, adds the subtitle addon and then the catalog addon;
     * since addUrl prepends, the result is [catalog, subtitle]. autoSeededOnly is set only if
     * something was added. After that, missing default manifests are put in the cache.
     */
    fun seedDefaultUrlsIfNeeded(): Boolean {
        var changed = false

        if (!defaultsSeeded) {
            if (installedUrls().isEmpty()) {
                changed = addUrl(DEFAULT_SUBTITLE_ADDON_URL) || changed
                changed = addUrl(DEFAULT_ADDON_URL) || changed
                if (changed) {
                    autoSeededOnly = true
                }
            }
            defaultsSeeded = true
        }
        
        // The seeded catalog manifest has six catalogs, unlike the catalog-free built-in fallback
        // that cachedManifest returns.
        if (manifestCache().keys.none { matchKey(it) == matchKey(DEFAULT_ADDON_URL) }) {
            cacheManifest(DEFAULT_ADDON_URL, AddonManifest(
                id = "com.linvo.cinemeta",
                name = "Cinemeta",
                version = "3.0.13",
                description = "The official addon for movie and series catalogs",
                logo = "https://v3-cinemeta.strem.io/Imagen-Cinemeta-2023.png",
                catalogs = listOf(
                    AddonCatalog("movie", "top", name = "Popular"),
                    AddonCatalog("series", "top", name = "Popular"),
                    AddonCatalog("movie", "year", name = "New"),
                    AddonCatalog("series", "year", name = "New"),
                    AddonCatalog("movie", "imdbRating", name = "Featured"),
                    AddonCatalog("series", "imdbRating", name = "Featured")
                ),
                resources = listOf("movie", "series").map { JsonPrimitive(it) }
            ))
        }
        if (cachedManifest(DEFAULT_SUBTITLE_ADDON_URL) == null) {
            cacheManifest(DEFAULT_SUBTITLE_ADDON_URL, AddonManifest(
                id = "org.stremio.opensubtitlesv3",
                name = "OpenSubtitles v3",
                version = "1.0.0",
                description = "OpenSubtitles v3 Addon for Stremio",
                catalogs = emptyList(),
                resources = listOf("movie", "series").map { JsonPrimitive(it) }
            ))
        }
        
        return changed
    }

    var defaultsSeeded: Boolean
        get() = prefs.getBoolean(KEY_DEFAULTS_SEEDED, false)
        set(value) { prefs.edit().putBoolean(KEY_DEFAULTS_SEEDED, value).apply() }

    /** Suspends until the default add-ons have been seeded (start-up seeds them in the background). */
    suspend fun awaitDefaultsSeeded() {
        // Polls the stored flag every 100 ms with no timeout. Cancelling the calling coroutine
        // ends the wait at the delay.
        while (!defaultsSeeded) {
            kotlinx.coroutines.delay(100L)
        }
    }

    var hideUnreleased: Boolean
        get() = prefs.getBoolean(KEY_HIDE_UNRELEASED, false)
        set(value) { prefs.edit().putBoolean(KEY_HIDE_UNRELEASED, value).apply() }

    /**
     * Range 0..100 on both read and write, so a stored 250 reads as 100.
     */
    var maxStreamResults: Int
        get() = prefs.getInt(KEY_MAX_RESULTS, 0).coerceIn(0, 100)
        set(value) { prefs.edit().putInt(KEY_MAX_RESULTS, value.coerceIn(0, 100)).apply() }

    var sortBySeeders: Boolean
        get() = prefs.getBoolean(KEY_SORT_SEEDS, false)
        set(value) { prefs.edit().putBoolean(KEY_SORT_SEEDS, value).apply() }

    var sortByQuality: Boolean
        get() = prefs.getBoolean(KEY_SORT_QUALITY, false)
        set(value) { prefs.edit().putBoolean(KEY_SORT_QUALITY, value).apply() }

    var autoStreamMode: String
        get() = prefs.getString(KEY_AUTO_STREAM_MODE, "manual") ?: "manual"
        set(value) { prefs.edit().putString(KEY_AUTO_STREAM_MODE, value).apply() }

    var autoStreamRegex: String
        get() = prefs.getString(KEY_AUTO_STREAM_REGEX, "").orEmpty()
        set(value) { prefs.edit().putString(KEY_AUTO_STREAM_REGEX, value).apply() }

    var skipIntroEnabled: Boolean
        get() = prefs.getBoolean(KEY_SKIP_INTRO, false)
        set(value) { prefs.edit().putBoolean(KEY_SKIP_INTRO, value).apply() }

    var autoPlayNextEpisode: Boolean
        get() = prefs.getBoolean(KEY_AUTO_NEXT, false)
        set(value) { prefs.edit().putBoolean(KEY_AUTO_NEXT, value).apply() }

    var autoSwitchOnError: Boolean
        get() = prefs.getBoolean(KEY_AUTO_SWITCH_ON_ERROR, true)
        set(value) { prefs.edit().putBoolean(KEY_AUTO_SWITCH_ON_ERROR, value).apply() }

    /**
     * Set only when seeding added the defaults. Any later add, remove, move or replace of URLs
     * clears it.
     */
    var autoSeededOnly: Boolean
        get() = prefs.getBoolean(KEY_AUTO_SEEDED_ONLY, false)
        set(value) { prefs.edit().putBoolean(KEY_AUTO_SEEDED_ONLY, value).apply() }

    /**
     * Defaults to 92 and is kept within 50..100, e.g. writing 30 stores 50.
     */
    var nextEpisodeThresholdPercent: Int
        get() = prefs.getInt(KEY_NEXT_THRESHOLD_PCT, 92).coerceIn(50, 100)
        set(value) { prefs.edit().putInt(KEY_NEXT_THRESHOLD_PCT, value.coerceIn(50, 100)).apply() }

    var showCatalogType: Boolean
        get() = prefs.getBoolean(KEY_CATALOG_TYPE, true)
        set(value) { prefs.edit().putBoolean(KEY_CATALOG_TYPE, value).apply() }

    var loadingOverlayEnabled: Boolean
        get() = prefs.getBoolean(KEY_LOADING_OVERLAY, true)
        set(value) { prefs.edit().putBoolean(KEY_LOADING_OVERLAY, value).apply() }

    var osdClockEnabled: Boolean
        get() = prefs.getBoolean(KEY_OSD_CLOCK, false)
        set(value) { prefs.edit().putBoolean(KEY_OSD_CLOCK, value).apply() }

    var pauseOverlayEnabled: Boolean
        get() = prefs.getBoolean(KEY_PAUSE_OVERLAY, true)
        set(value) { prefs.edit().putBoolean(KEY_PAUSE_OVERLAY, value).apply() }

    var stillWatchingEnabled: Boolean
        get() = prefs.getBoolean(KEY_STILL_WATCHING, false)
        set(value) { prefs.edit().putBoolean(KEY_STILL_WATCHING, value).apply() }

    /**
     * Defaults to 3 and is kept within 2..6 on read and write.
     */
    var stillWatchingThreshold: Int
        get() = prefs.getInt(KEY_STILL_WATCHING_THRESHOLD, 3).coerceIn(2, 6)
        set(value) { prefs.edit().putInt(KEY_STILL_WATCHING_THRESHOLD, value.coerceIn(2, 6)).apply() }

    var skipOutro: Boolean
        get() = prefs.getBoolean(KEY_SKIP_OUTRO, false)
        set(value) { prefs.edit().putBoolean(KEY_SKIP_OUTRO, value).apply() }
    var skipRecap: Boolean
        get() = prefs.getBoolean(KEY_SKIP_RECAP, false)
        set(value) { prefs.edit().putBoolean(KEY_SKIP_RECAP, value).apply() }
    var skipCredits: Boolean
        get() = prefs.getBoolean(KEY_SKIP_CREDITS, false)
        set(value) { prefs.edit().putBoolean(KEY_SKIP_CREDITS, value).apply() }

    var showRatings: Boolean
        get() = prefs.getBoolean(KEY_SHOW_RATINGS, true)
        set(value) { prefs.edit().putBoolean(KEY_SHOW_RATINGS, value).apply() }

    /**
     * Defaults to 140 and is kept within 104..140, so the default is also the maximum.
     */
    var posterCardWidthDp: Int
        get() = prefs.getInt(KEY_POSTER_WIDTH, 140).coerceIn(104, 140)
        set(value) { prefs.edit().putInt(KEY_POSTER_WIDTH, value.coerceIn(104, 140)).apply() }

    /**
     * Defaults to 8 and is kept within 0..16.
     */
    var posterCardRadiusDp: Int
        get() = prefs.getInt(KEY_POSTER_RADIUS, 8).coerceIn(0, 16)
        set(value) { prefs.edit().putInt(KEY_POSTER_RADIUS, value.coerceIn(0, 16)).apply() }

    var showPosterLabels: Boolean
        get() = prefs.getBoolean(KEY_POSTER_LABELS, true)
        set(value) { prefs.edit().putBoolean(KEY_POSTER_LABELS, value).apply() }

    var showAddonName: Boolean
        get() = prefs.getBoolean(KEY_ADDON_NAME, true)
        set(value) { prefs.edit().putBoolean(KEY_ADDON_NAME, value).apply() }

    var filterDolbyVision: Boolean
        get() = prefs.getBoolean(KEY_FILTER_DV, false)
        set(value) { prefs.edit().putBoolean(KEY_FILTER_DV, value).apply() }

    var reuseLastLink: Boolean
        get() = prefs.getBoolean(KEY_REUSE_LAST_LINK, false)
        set(value) { prefs.edit().putBoolean(KEY_REUSE_LAST_LINK, value).apply() }

    /**
     * Defaults to 24 and is kept within 1..168.
     */
    var reuseLastLinkCacheHours: Int
        get() = prefs.getInt(KEY_REUSE_LAST_LINK_HOURS, 24).coerceIn(1, 168)
        set(value) { prefs.edit().putInt(KEY_REUSE_LAST_LINK_HOURS, value.coerceIn(1, 168)).apply() }

    var filterTorrentOnly: Boolean
        get() = prefs.getBoolean(KEY_FILTER_TORRENT, false)
        set(value) { prefs.edit().putBoolean(KEY_FILTER_TORRENT, value).apply() }

    /**
     * One of the values resetToAddons keeps.
     */
    var launchToAddons: Boolean
        get() = prefs.getBoolean(KEY_LAUNCH_ADDONS, false)
        set(value) { prefs.edit().putBoolean(KEY_LAUNCH_ADDONS, value).apply() }

    var playerPreference: String
        get() = prefs.getString(KEY_PLAYER_PREFERENCE, "internal") ?: "internal"
        set(value) { prefs.edit().putString(KEY_PLAYER_PREFERENCE, value).apply() }

    /**
     * Swaps the URL with its neighbour in the active profile's visible order, e.g. moving B up in
     * [A, B, C] gives [B, A, C]. Returns false if the URL is not visible or is already at that
     * edge. Installed URLs hidden from the profile keep their place at the end of the stored list.
     */
    fun moveUrl(url: String, up: Boolean): Boolean {
        val normalized = canonicalize(url) ?: return false
        val ordered = visibleUrls().mapNotNull { canonicalize(it) }.toMutableList()
        val index = ordered.indexOfFirst { it.equals(normalized, ignoreCase = true) }
        if (index < 0) return false
        val target = if (up) index - 1 else index + 1
        if (target !in ordered.indices) return false
        val tmp = ordered[index]; ordered[index] = ordered[target]; ordered[target] = tmp
        val currentUrls = installedUrls().mapNotNull { canonicalize(it) }
        val extras = currentUrls.filter { extra -> ordered.none { it.equals(extra, ignoreCase = true) } }
        saveUrls(ordered + extras)
        autoSeededOnly = false
        // Only the visible order is saved for the profile, unlike addUrl, which also saves the
        // hidden extras.
        syncActiveProfileOrder(ordered)
        return true
    }

    private fun syncActiveProfileOrder(urls: List<String>) {
        val profileName = context.getSharedPreferences("profile_prefs", Context.MODE_PRIVATE).getString("active_profile", "Default") ?: "Default"
        ProfileSourceOrderStore(context).saveList(profileName, "addons", urls)
    }

    /**
     * Every URL list write bumps the revision.
     */
    private fun saveUrls(urls: List<String>) {
        prefs.edit().putString(KEY_URLS, gson.toJson(urls)).apply()
        bumpRevision()
    }

    /**
     * Writes under the trimmed key and removes the lowercase fallback key. For the active profile
     * it also removes the global key, so after the first save the fallbacks in disabledUrls no
     * longer apply.
     */
    private fun saveDisabled(disabled: Set<String>, profileName: String = activeProfileName()) {
        val key = disabledKey(profileName)
        val legacyKey = "${KEY_DISABLED}_${profileName.trim().lowercase()}"
        val edit = prefs.edit().putString(key, gson.toJson(disabled))
        if (legacyKey != key) edit.remove(legacyKey)
        if (profileName.equals(activeProfileName(), ignoreCase = true)) {
            edit.remove(KEY_DISABLED)
        }
        edit.apply()
        bumpRevision()
    }

    fun remapCatalogKeysForUrlChange(oldUrl: String, newUrl: String) {
        val old = canonicalize(oldUrl) ?: return
        val new = canonicalize(newUrl) ?: return
        if (old.equals(new, ignoreCase = true)) return

        val repo = ProfileRepository(context)
        val profiles = repo.getProfiles()
        val orderStore = ProfileSourceOrderStore(context)

        fun normalizeRepoId(value: String): String = value.trim().trimEnd('/')
        val oldRepo = normalizeRepoId(old)
        val newRepo = normalizeRepoId(new)

        if (oldRepo.isNotEmpty() && newRepo.isNotEmpty() && !oldRepo.equals(newRepo, ignoreCase = true)) {
            val oldPrefix = "${oldRepo}_"
            val stringListKeys = listOf("addon_catalog_order", "addon_disabled_catalogs", "server_catalog_order", "server_disabled_catalogs")

            // For every profile, each of the four per-profile lists is rewritten, with the prefix
            // matched ignoring case. A list is saved and marked dirty only if an item changed.
            // distinct drops items that end up equal to one already there.
            profiles.forEach { profile ->
                stringListKeys.forEach { baseKey ->
                    val existing = orderStore.loadList(profile, baseKey)
                    if (existing.isEmpty()) return@forEach
                    var changed = false
                    val mapped = existing.map { item ->
                        if (item.startsWith(oldPrefix, ignoreCase = true)) {
                            changed = true
                            newRepo + "_" + item.substring(oldPrefix.length)
                        } else item
                    }.distinct()
                    if (changed) {
                        orderStore.saveList(profile, baseKey, mapped)
                        orderStore.markDirty(profile, baseKey)
                    }
                }
            }
        }

        // The global layout keys use the canonical URLs themselves as prefix
        val layoutStore = AddonLayoutStore(context)
        val layoutOldPrefix = "${old}_"
        run {
            var changed = false
            val mapped = layoutStore.catalogOrder.map { item ->
                if (item.startsWith(layoutOldPrefix, ignoreCase = true)) {
                    changed = true
                    new + "_" + item.substring(layoutOldPrefix.length)
                } else item
            }.distinct()
            // Assigned only on change, so an unchanged layout is not rewritten.
            if (changed) layoutStore.catalogOrder = mapped
        }
        run {
            var changed = false
            val mapped = layoutStore.disabledCatalogs.map { item ->
                if (item.startsWith(layoutOldPrefix, ignoreCase = true)) {
                    changed = true
                    new + "_" + item.substring(layoutOldPrefix.length)
                } else item
            }.toSet()
            // Held as a set, so any duplicates created by the remap merge.
            if (changed) layoutStore.disabledCatalogs = mapped
        }
    }

    /**
     * DEFAULT_ADDON_URL and DEFAULT_SUBTITLE_ADDON_URL are the URLs seeded on first run and given
     * built-in manifests. KEY_DISABLED is both the global key and the prefix of the per-profile
     * disabled keys.
     */
    companion object {
        const val DEFAULT_ADDON_URL = "https://v3-cinemeta.strem.io"
        const val DEFAULT_SUBTITLE_ADDON_URL = "https://opensubtitles-v3.strem.io"
        private const val PREFS_NAME = "addon_prefs"
        private const val KEY_URLS = "installed_urls"
        private const val KEY_DISABLED = "disabled_urls"
        private const val KEY_DISABLED_DIRTY = "disabled_urls_dirty"
        private const val KEY_MANIFESTS = "manifest_cache"
        private const val KEY_DEFAULTS_SEEDED = "defaults_seeded"
        private const val KEY_AUTO_SEEDED_ONLY = "auto_seeded_only"
        private const val KEY_HIDE_UNRELEASED = "hide_unreleased"
        private const val KEY_MAX_RESULTS = "max_stream_results"
        private const val KEY_SORT_SEEDS = "sort_by_seeders"
        private const val KEY_SORT_QUALITY = "sort_by_quality"
        private const val KEY_AUTO_STREAM_MODE = "auto_stream_mode"
        private const val KEY_AUTO_STREAM_REGEX = "auto_stream_regex"
        private const val KEY_SKIP_INTRO = "skip_intro"
        private const val KEY_AUTO_NEXT = "auto_play_next_episode"
        private const val KEY_AUTO_SWITCH_ON_ERROR = "auto_switch_on_error"
        private const val KEY_NEXT_THRESHOLD_PCT = "next_episode_threshold_percent"
        private const val KEY_CATALOG_TYPE = "show_catalog_type"
        private const val KEY_LOADING_OVERLAY = "loading_overlay"
        private const val KEY_OSD_CLOCK = "osd_clock"
        private const val KEY_PAUSE_OVERLAY = "pause_overlay"
        private const val KEY_STILL_WATCHING = "still_watching_enabled"
        private const val KEY_STILL_WATCHING_THRESHOLD = "still_watching_threshold"
        private const val KEY_SKIP_OUTRO = "skip_outro"
        private const val KEY_SKIP_RECAP = "skip_recap"
        private const val KEY_SKIP_CREDITS = "skip_credits"
        private const val KEY_SHOW_RATINGS = "show_ratings"
        private const val KEY_POSTER_WIDTH = "poster_card_width_dp"
        private const val KEY_POSTER_RADIUS = "poster_card_radius_dp"
        private const val KEY_POSTER_LABELS = "show_poster_labels"
        private const val KEY_ADDON_NAME = "show_addon_name"
        private const val KEY_FILTER_DV = "filter_dolby_vision"
        private const val KEY_FILTER_TORRENT = "filter_torrent_only"
        private const val KEY_LAUNCH_ADDONS = "launch_to_addons"
        private const val KEY_PLAYER_PREFERENCE = "player_preference"
        private const val KEY_REUSE_LAST_LINK = "reuse_last_link"
        private const val KEY_REUSE_LAST_LINK_HOURS = "reuse_last_link_cache_hours"
        private const val KEY_REVISION = "installed_revision"
    }
}
