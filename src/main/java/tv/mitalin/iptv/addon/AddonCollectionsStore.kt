/*
 * Stores each profile's list of AddonCollection as Gson JSON in a private SharedPreferences file,
 * next to a per-profile dirty flag. Profile names are trimmed, blank names become "Default", and
 * an omitted name means the active profile read from "profile_prefs". Writes go through
 * setForProfile (setFromJson parses, then delegates), which skips the commit when nothing would
 * change. Reads fall back to an empty result when the key is missing, blank or unparsable.
 */
package tv.mitalin.iptv.addon

import android.content.Context

import androidx.core.content.edit

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken

class AddonCollectionsStore(context: Context) {
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Falls back to "Default" when "active_profile" is unset, so a profile name is always present.
     */
    private fun activeProfileName(): String =
        appContext.getSharedPreferences("profile_prefs", Context.MODE_PRIVATE)
            .getString("active_profile", "Default") ?: "Default"

    private fun normProfile(name: String): String {
        val t = name.trim()
        return if (t.isBlank()) "Default" else t
    }

    /**
     * Keys use the normalized name, so " Kids " and "Kids" share one entry.
     */
    private fun jsonKey(profile: String) = "collections_json_" + normProfile(profile)

    private fun dirtyKey(profile: String) = "collections_dirty_" + normProfile(profile)

    fun isDirty(profileName: String = activeProfileName()): Boolean =
        prefs.getBoolean(dirtyKey(profileName), false)

    fun clearDirty(profileName: String = activeProfileName()) {
        val k = dirtyKey(profileName)
        // Commits only when the flag is currently true.
        if (prefs.getBoolean(k, false)) prefs.edit { putBoolean(k, false) }
    }

    /**
     * Persists [collections] for [profileName] and sets the dirty flag to [markDirty].
     * Returns true if the stored JSON changed.
     */
    fun setForProfile(
        profileName: String = activeProfileName(),
        collections: List<AddonCollection>,
        markDirty: Boolean = true
    ): Boolean {
        // Drop rows without an id or a title.
        val sanitized = collections.filter { c ->
            c.id.isNotBlank() && c.title.isNotBlank()
        }
        val json = gson.toJson(sanitized)
        val k = jsonKey(profileName)
        val dk = dirtyKey(profileName)
        // A missing key counts as "[]", so saving an empty list on a fresh profile with markDirty
        // false matches and writes nothing.
        val prevJson = prefs.getString(k, "[]") ?: "[]"
        val prevDirty = prefs.getBoolean(dk, false)
        val changed = prevJson != json
        // If only the dirty flag differs, the write still happens but the method returns false.
        if (!changed && prevDirty == markDirty) return false
        prefs.edit { putString(k, json).putBoolean(dk, markDirty) }
        return changed
    }

    fun setFromJson(
        profileName: String,
        json: JsonElement?,
        markDirty: Boolean = false
    ): Boolean {
        // Null or non-array input becomes an empty list, which clears the profile's stored
        // collections.
        val list = if (json == null || !json.isJsonArray) {
            emptyList()
        } else {
            // Parse failures also yield an empty list, so malformed input clears the collections
            // too.
            runCatching {
                val type = object : TypeToken<List<AddonCollection>>() {}.type
                (gson.fromJson<List<AddonCollection>>(json, type) ?: emptyList())
                    .filter { it.id.isNotBlank() && it.title.isNotBlank() }
            }.getOrDefault(emptyList())
        }
        return setForProfile(profileName, list, markDirty)
    }

    fun getForProfile(profileName: String = activeProfileName()): List<AddonCollection> {
        val json = prefs.getString(jsonKey(profileName), null) ?: return emptyList()
        if (json.isBlank()) return emptyList()
        return runCatching {
            val type = object : TypeToken<List<AddonCollection>>() {}.type
            (gson.fromJson<List<AddonCollection>>(json, type) ?: emptyList())
                .filter { it.id.isNotBlank() && it.title.isNotBlank() }
        }.getOrDefault(emptyList())
    }

    fun toJsonArray(profileName: String = activeProfileName()): JsonArray {
        val json = prefs.getString(jsonKey(profileName), null) ?: return JsonArray()
        if (json.isBlank()) return JsonArray()
        // asJsonArray throws on non-array JSON, and runCatching turns that into an empty array;
        // the content is returned without the id/title filter.
        return runCatching { JsonParser.parseString(json).asJsonArray }.getOrDefault(JsonArray())
    }

    companion object {
        const val PREFS_NAME = "addon_collections_prefs"
        /**
         * One Gson instance is shared by all stores.
         */
        private val gson = Gson()
    }
}
