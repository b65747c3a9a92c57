/*
 * Keeps two records for each profile name in private shared preferences, stored as JSON: a list of
 * allowed playlist ids and a map of content flags for each playlist. Parsed flag maps are held in
 * a process-wide memo together with the raw JSON they came from. A load parses again only when the
 * stored string differs from that raw JSON. Saving and clearing update the memo along with the
 * preferences, so the two stay in step.
 */
package tv.mitalin.iptv.data

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.concurrent.ConcurrentHashMap

/** The profile playlist store under the name the sync and import code use. */
typealias ProfilePlaylistStore = ProfileStore

class ProfileStore(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences("profile_playlists", Context.MODE_PRIVATE)
    private val gson = Gson()

    companion object {
        // Shared by every ProfileStore instance, so a save through one store is visible to loads
        // through another.
        private val cache = ConcurrentHashMap<String, CachedContentFlags>()
    }

    fun loadPlaylists(profileName: String): List<Long> {
        val json = prefs.getString("profile_$profileName", null) ?: return emptyList()
        val type = object : TypeToken<List<Long>>() {}.type
        // Malformed JSON yields an empty list instead of throwing.
        return runCatching { gson.fromJson<List<Long>>(json, type) }.getOrDefault(emptyList())
    }

    /** [loadPlaylists] and [savePlaylists] under the names other screens call them by. */
    fun getAllowedPlaylists(profileName: String): List<Long> = loadPlaylists(profileName)

    fun selectedPlaylistIds(profileName: String): List<Long> = loadPlaylists(profileName)

    fun playlistIds(profileName: String): List<Long> = loadPlaylists(profileName)

    fun setPlaylistIds(profileName: String, playlistIds: Collection<Long>) = savePlaylists(profileName, playlistIds)

    fun getPlaylistFlags(profileName: String): Map<Long, PlaylistContentFlags> = loadContent(profileName)

    fun savePlaylists(profileName: String, playlistIds: Collection<Long>) {
        val toSave = playlistIds.toList()
        prefs.edit().putString("profile_$profileName", gson.toJson(toSave)).apply()
    }

    fun loadContent(profileName: String): Map<Long, PlaylistContentFlags> {
        val json = prefs.getString("profile_content_$profileName", null) ?: return emptyMap()
        val cached = cache[profileName]
        // The memo is reused only when the stored JSON is exactly the string it was parsed from.
        if (cached != null && cached.raw == json) return cached.flags
        val type = object : TypeToken<Map<String, PlaylistContentFlags>>() {}.type
        val parsed = runCatching {
            val raw = gson.fromJson<Map<String, PlaylistContentFlags>>(json, type) ?: emptyMap()
            // JSON keys are strings, so keys that do not parse as Long are dropped; for example
            // "12" is kept as 12 and "x" is skipped.
            raw
                .mapNotNull { (k, v) -> k.toLongOrNull()?.let { it to v } }
                .toMap()
        }.getOrDefault(emptyMap())
        cache[profileName] = CachedContentFlags(json, parsed)
        return parsed
    }

    fun saveContent(profileName: String, flags: Map<Long, PlaylistContentFlags>) {
        // Ids are written as their decimal text because JSON object keys must be strings.
        val toSave = flags
            .mapKeys { it.key.toString() }
        val json = gson.toJson(toSave)
        prefs.edit().putString("profile_content_$profileName", json).apply()
        // Memoises a copy against the exact JSON just written, so the next load skips parsing.
        cache[profileName] = CachedContentFlags(json, flags.toMap())
    }

    fun clearProfile(profileName: String) {
        prefs.edit()
            .remove("profile_$profileName")
            .remove("profile_content_$profileName")
            .apply()
        cache.remove(profileName)
    }
}
